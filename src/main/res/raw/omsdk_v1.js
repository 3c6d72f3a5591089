// The Open Measurement service script handed to native ad sessions, in its plainest form: it
// defines the global object the verification scripts look for.
var omidGlobal = window.omidGlobal || {};
window.omidGlobal = omidGlobal;
