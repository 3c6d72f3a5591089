package flipboard.gui.section

import flipboard.util.Log

/** Logs of the section pages and their paginator. */
internal val paginatorLog: Log = Log.getLog("paginator")
internal val sectionLog: Log = Log.getLog("section")
