/*
 * Creates and migrates the app's SQLite schema. The first creation builds a table from the
 * caller-supplied `table` definition, plus the fixed accounts, sections and userstate tables.
 * SQLiteOpenHelper calls onUpgrade when the stored version is below VERSION. onUpgrade runs one
 * branch chosen by the old version, and that branch holds every change needed from that version to
 * the current one. The `table` string is used both for creation and for the upgrade's IF NOT
 * EXISTS creation, so both paths produce the same table.
 */
package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import flipboard.util.ErrorReporter
import flipboard.util.Log

class FlipboardSqLiteHelper
internal constructor(private val owner: FlipboardManager, private val table: String, context: Context, name: String) : SQLiteOpenHelper(context, name, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // Only "CREATE TABLE " is prepended, so `table` must hold the table name and its column
        // list, such as "name(col TYPE, ...)".
        db.execSQL("CREATE TABLE " + table)
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    // An old version outside 4 through 9 matches no branch, so no statement runs for it.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // each branch applies every step from its version up to the current one
        when (oldVersion) {
            // A version-4 database lacks both the metaData and descriptor columns, so both are
            // added here before the steps shared with version 5.
            4 -> {
                db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                Log.main.info("Added metaData BLOBs to accounts and sections")
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                Log.main.info("Added descriptor to sections")
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                Log.main.info("Added descriptor to accounts")
                // A failure to create the table is reported rather than thrown, so the upgrade
                // still goes on to drop boards.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    Log.main.info("Added magazines table")
                } catch (e: SQLException) {
                    ErrorReporter.report(e, null)
                }

                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            // Version 5 already has the metaData columns and needs only the descriptor columns and
            // the later steps.
            5 -> {
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                Log.main.info("Added descriptor to sections")
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                Log.main.info("Added descriptor to accounts")
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    Log.main.info("Added magazines table")
                } catch (e: SQLException) {
                    ErrorReporter.report(e, null)
                }

                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            // Version 6 already has the sections descriptor, so only the accounts descriptor is
            // added.
            6 -> {
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                Log.main.info("Added descriptor to accounts")
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    Log.main.info("Added magazines table")
                } catch (e: SQLException) {
                    ErrorReporter.report(e, null)
                }

                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            7 -> {
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table)
                    Log.main.info("Added magazines table")
                } catch (e: SQLException) {
                    ErrorReporter.report(e, null)
                }

                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            // Versions 8 and 9 already have every column and table, so the only change left is
            // dropping boards.
            8, 9 -> {
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
        }
    }

    companion object {

        /**
         * Changing this number makes SQLiteOpenHelper run onUpgrade on existing databases, with
         * their stored version as oldVersion.
         */
        val VERSION = 10
    }
}
