/*
 * Checks TikuUtil's string helpers on fixed inputs: parsing query parameters out of scanned
 * activation text, splitting an answer into one-letter strings, and taking the last segment after
 * an underscore or a slash.
 */
package com.evvizo.tiku.until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** TikuUtil's text helpers that the activation, answer and upload paths use. */
@RunWith(RobolectricTestRunner.class)
public class TikuUtilTest {

    @Test
    public void scannedActivationTextGivesItsQueryParams() {
        Map<String, String> expected = new HashMap<>();
        expected.put("code", "abcd1234");
        expected.put("date", "1700000000000");
        expected.put("safe", "9f86d081");
        expected.put("v", "");
        // Fixes the parser's rules: a leading space and a trailing & still parse, a key with no =
        // maps to an empty string, and text with no query part gives an empty map.
        assertEquals(expected, TikuUtil.parseQueryParams(
                " https://www.exam-app.example/act?code=abcd1234&date=1700000000000&safe=9f86d081&v&"));
        assertTrue(TikuUtil.parseQueryParams("abcd1234").isEmpty());
    }

    @Test
    public void answersSplitIntoLettersAndPathsIntoNames() {
        assertEquals(Arrays.asList("a", "b", "d"), TikuUtil.splitToList("abd"));
        assertEquals("kja", TikuUtil.getLastUnderscoreSegment("kj_zj_c1_kja"));
        assertEquals("p1.jpg", TikuUtil.getLastPathSegment("/storage/emulated/0/DCIM/p1.jpg"));
    }
}
