package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Looks up approximate coordinates for a cell from a station file read lazily on first use;
 * stationCount stays negative until the file has been tried.
 */
public final class BaseStationLocator  {

    public BaseStationLocator (String baseFileName) {
        this.baseFileName = baseFileName;
        stationCount = -1;
    }

    public final int getStationCount() {
        return stationCount;
    }
    
    /**
     * Returns (0.0, 0.0) when the file gave no stations or no nearest entry is found, so callers
     * cannot tell that from a real position at 0,0.
     */
    public final Pair findCoordinate(int sid, int nid, int bid) {
        if (BaseStation.debug)
            Log.w ("findCoordinate", sid + ":" + nid + ":" + bid
                    + " nBaseStations " + stationCount
                    + " baseFileName "+ baseFileName);
        
        if (stationCount < 0) {
            Log.v ("readBaseStations","Trying to read base stations in file " + baseFileName);
            // First pass only counts non-trivial lines; a missing file returns 0 and the file is
            // not tried again.
            stationCount = loadStations(false); // How many are there?
            if (stationCount != 0) {
                // 3* means max number of interpolated positions using bstep
                Log.v ("readBaseStations","Allocation for " + 3 * stationCount + " base stations");
                // Each line can expand to at most 3 entries when bstep is set, so 3 times the line
                // count always fits; for example 100 lines give room for 300 stations.
                baseStations = new BaseStation[3 * stationCount];  // allocate sufficient room
                // Second pass replaces the line count with the number of entries actually stored,
                // which skips comment and bad lines and counts stepped lines three times.
                stationCount = loadStations(true);  // read and parse them
                Log.v ("readBaseStations","Managed to read " + stationCount + " base station entries");
            } 
            // The index is built only when at least one entry parsed, so stationIndex stays null
            // otherwise.
            if (stationCount > 0) {
                stationIndex = new BaseStationIndex(baseStations);
                stationIndex.build(stationCount);
                if (BaseStation.debug) Log.i("findCoordinates", "Read " + stationIndex.size() + " known base stations");
            }
        }
        // Also covers a file whose lines all failed to parse, since stationIndex is not built
        // then.
        if (stationCount == 0) {
            return Pair.create(0.0, 0.0);
        }
        // Search key carrying only the identifiers; its coordinates are unused placeholders.
        final BaseStation key = new BaseStation(sid, nid, bid, 0D, 0D);
        final int idx = stationIndex.nearest(key);
        if (idx < 0 )
            return Pair.create(0.0, 0.0);

        return stationIndex.coordinateAt(idx);
    }

    /*
     * Read in and parse the base station file.  This method works in two modes (single-pass).  If
     * parse==false, the proposed number of stations is returned.  If true, the baseStations array
     * must be allocated and properly sized.  BID stepping is an issue - we can't be absolutely sure
     * in advance how many base stations will actually end up in the database, so we put some upper
     * bound on the array size.  This is set to 3 times the number of lines read from the input, since
     * we can have a bid step from 1-3), and assume that all bid steps could be 3.
     */
    private int loadStations (boolean parse) {
        FileInputStream baseFD;
        // Parsing writes into baseStations, so it needs the array from the counting pass.
        if (parse && (baseStations == null))
            return 0;
        if (CellTracker.appDir == null)
            CellTracker.appDir = CellTracker.makeAppDir();

        Log.i ("readBaseStationFile", "fAppDir " + CellTracker.appDir + " baseFileName "+baseFileName);
        final File baseFile = new File (CellTracker.appDir, baseFileName);
        try {
            baseFD = new FileInputStream(baseFile);
        } catch (FileNotFoundException fx) {
            Log.e ("readBaseStationFile", "File " + baseFileName + " not found");
            return 0; 
        }
        final InputStreamReader is = new InputStreamReader(baseFD);
        final BufferedReader br = new BufferedReader(is);
        int lineCount = 0;
        try {
            // The first line is a header and is never counted or parsed.
            String l = br.readLine();   // skip header
            while (l != null) {
                l = br.readLine();
                if (l == null)  break;
                // Lines shorter than 2 characters are skipped in both passes so the count matches
                // what parsing may store.
                if (l.length() >= 2) {
                    if (parse)
                        lineCount += parseStationLine(l, lineCount);
                    else
                        lineCount++;
                }
            }
        } catch (IOException ix) {
            // On a read error the lines handled so far are still returned.
            Log.e ("readBaseStationFile", "I/O exception " + ix);
        } finally {
            try { br.close(); } catch (IOException cx) { Log.e ("readBaseStationFile", "close " + cx); }
        }

        return lineCount;
    }

    // Try to parse a line containing base station data (multiple entries
    // if bid stepping is set).
    private int parseStationLine(String l, int offset) {
        if (l.length() <= 0) {
            // empty line, nothing to parse
        } else {
            final char f = l.charAt(0);
            if (f == ';' || f == '#' || f == '%') {
                // comment line
            } else {
                // Splitting absorbs whitespace around commas, so "1 , 2" gives "1" and "2".
                final String[] valueStrings = l.split("\\s*,\\s*");
                if (valueStrings.length < 5 /* SID,NID,BID,LAT,LON */) {
                    Log.e("scanBaseStationLine", "Too few parameters (" + valueStrings.length + ") in " + l);
                } else {
                    try {
                        final int sid = Integer.parseInt(valueStrings[0]);
                        final int nid = Integer.parseInt(valueStrings[1]);
                        final int bid = Integer.parseInt(valueStrings[2]);
                        double lat = Double.parseDouble(valueStrings[3]);
                        double lon = Double.parseDouble(valueStrings[4]);
                        int bstep;
                        // An optional sixth field gives the BID step; a missing or non-numeric
                        // value means no stepping.
                        if (valueStrings.length > 5) {
                            try {
                                bstep = Integer.parseInt(valueStrings[5]);
                            } catch (NumberFormatException nx) {
                                bstep = 0;
                            }
                        } else
                            bstep = 0;
                        if (bstep > 0) {
                            // Only logged; the three entries are still stored even when the check
                            // fails.
                            if (((bid / bstep) % 16) != 1)
                                Log.e("scanBaseStationLine", "Bad BID " + bid + " for bstep " + bstep);
                            // Each entry may represent 3 different BIDS but with the same position,
                            // so repeat the same entry for the 3 steps.
                            for (int b = 0; b < 3; b++) {
                                // For example bid 16, bstep 16 yields BIDs 16, 32 and 48 at the
                                // same position.
                                baseStations[offset + b] = new BaseStation(sid, nid, bid + b * bstep, lat, lon);
                            }
                            return 3;
                        } else {
                            baseStations[offset] = new BaseStation(sid, nid, bid, lat, lon);
                            return 1;
                        }
                    } catch (NumberFormatException nx) {
                        Log.e("scanBaseStationLine", "Unable to parse " + l + nx);
                    } catch (ArrayIndexOutOfBoundsException ax) {
                        Log.e("scanBaseStationLine", "ArrayIndexOutOfBounds " + l + ax);
                    }
                } /* else valid number of params */
            } /* else valid line start char */
        } /* else length > 0 */
        // Empty, comment, short or unparsable lines add no entry.
        return 0;
    }

    
    
    
    // Name of the base station file in the application directory.
    private String baseFileName;
    // The base stations in this region that we know about, and that we search among for
    // finding current location.  A station may represent up to 3 entries (bstep) if the file
    // contains that indication.
    private BaseStation[] baseStations;
    // Index allowing faster search for base stations.
    private BaseStationIndex stationIndex;
    // How many base stations we managed to read in from the file.  Negative if not read in yet.
    private int stationCount;


}
