package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void resumeShowsLayoutAndWritesHeaderAndResumeRow() throws Exception {
        launch();
        assertNotNull(app.findViewById(R.id.mapview));
        String[] rows = cellLog().split("\n");
        assertTrue(rows[0], rows[0].startsWith("id,source,mUTC,connection"));
        assertEquals("Resume", rows[1].split(",")[1]);
    }
}
