// The reader's page script of the stand-in server: marks the page as ready.
document.documentElement.setAttribute("data-flipmag", "ready");
