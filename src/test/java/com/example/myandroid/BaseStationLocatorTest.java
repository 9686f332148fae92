/*
 * Tests BaseStationLocator on a CSV file written into a temporary folder that CellTracker.appDir
 * points at for each test. It checks which lines become entries, which entry a SID, NID and BID
 * finds, and what a missing file gives.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station table: which lines it takes, and which entry it finds. */
@RunWith(RobolectricTestRunner.class)
public class BaseStationLocatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void useFolder() {
        CellTracker.appDir = folder.getRoot();
    }

    @After
    public void forgetFolder() {
        CellTracker.appDir = null;
    }

    private BaseStationLocator table(String text) throws Exception {
        // The file is written under the name the locator is given, in the folder appDir points at.
        Files.write(new File(folder.getRoot(), "t.csv").toPath(), text.getBytes());
        return new BaseStationLocator("t.csv");
    }

    private static void assertAt(double lat, double lon, Pair found) {
        // Pair equality compares both members with equals, so the coordinates must match exactly;
        // (0.0, 0.0) is what a miss returns.
        assertEquals(Pair.create(lat, lon), found);
    }

    @Test
    public void skipsHeaderCommentShortAndUnparsableLinesAndStepsBids() throws Exception {
        // The first line is skipped even though it holds data, since BID 100 finds 11.0, 21.0 and
        // not 99.0. The comment, three-column, non-numeric and blank lines are skipped too.
        BaseStationLocator locator = table("7,8,100,99.0,99.0\n# 7,8,100,1.0,1.0\n1,2,3\n1,2,x,1.0,2.0\n\n"
                + "7,8,16,10.5,20.5,16\n7,8,100,11.0,21.0\n");
        assertAt(11.0, 21.0, locator.findCoordinate(7, 8, 100));
        // There are four entries from the two remaining lines, so the line with a sixth column
        // yields more than one entry.
        assertEquals(4, locator.getStationCount());
        assertAt(10.5, 20.5, locator.findCoordinate(7, 8, 48));
        assertAt(10.5, 20.5, locator.findCoordinate(7, 8, 32));
    }

    @Test
    public void findsTheNearestBidOfTheSameSidAndNidOrNone() throws Exception {
        BaseStationLocator locator = table("SID,NID,BID,LAT,LON\n1,1,20,2.0,2.0\n1,2,15,3.0,3.0\n"
                + "1,1,10,1.0,1.0\n2,1,15,4.0,4.0\n");
        // BID 14 lies 4 from 10 and 6 from 20, so 10 wins; BID 16 is the mirror case.
        assertAt(1.0, 1.0, locator.findCoordinate(1, 1, 14));
        assertAt(2.0, 2.0, locator.findCoordinate(1, 1, 16));
        // Past the last BID of the area its last entry is taken, and before the first BID its
        // first entry.
        assertAt(2.0, 2.0, locator.findCoordinate(1, 1, 900));
        assertAt(1.0, 1.0, locator.findCoordinate(1, 1, 0));
        assertAt(3.0, 3.0, locator.findCoordinate(1, 2, 15));
        // No entry has SID 3 and NID 3, so nothing is found.
        assertAt(0.0, 0.0, locator.findCoordinate(3, 3, 10));
    }

    @Test
    public void missingFileGivesZeroAndIsNotReadAgain() throws Exception {
        BaseStationLocator locator = new BaseStationLocator("t.csv");
        assertAt(0.0, 0.0, locator.findCoordinate(1, 1, 10));
        assertEquals(0, locator.getStationCount());
        Files.write(new File(folder.getRoot(), "t.csv").toPath(), "h\n1,1,10,1.0,1.0\n".getBytes());
        // The file written after the first miss is still not seen.
        assertAt(0.0, 0.0, locator.findCoordinate(1, 1, 10));
    }
}
