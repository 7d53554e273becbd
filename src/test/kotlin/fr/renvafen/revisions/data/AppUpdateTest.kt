/*
 * Checks that AppUpdate compares version strings by their number parts, and that it builds public
 * storage URLs from a server base URL.
 */
package fr.renvafen.revisions.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateTest {

    @Test fun versionsCompareByTheirNumbersNotTheirText() {
        // The versions are compared part by part as numbers, so 10 beats 9 even though "1.10"
        // sorts before "1.9.5" as text.
        assertTrue(AppUpdate.versionCode("1.10") > AppUpdate.versionCode("1.9.5"))
        assertTrue(AppUpdate.versionCode("1.10") > AppUpdate.versionCode("1.1"))
        // The trailing slash of the base URL is not doubled when the storage path is appended.
        assertEquals("http://127.0.0.1:8787/storage/v1/object/public/app/version.json", AppUpdate.storageUrl("http://127.0.0.1:8787/", "version.json"))
    }
}
