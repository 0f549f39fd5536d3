package com.jalmevel.android.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalmevel.android.terminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonResourceFileReaderTest {

    @Test
    public void readsTheBundledConfig() throws Exception {
        JsonResourceFileReader reader = new JsonResourceFileReader(RuntimeEnvironment.getApplication(), R.raw.config);

        assertEquals("http://127.0.0.1:8085/", reader.getString("baseServerUrl"));
        assertEquals("", reader.getString("apiVersionContextPath"));
        assertNull(reader.getString("noSuchKey"));
        assertEquals(-1L, reader.getLong("noSuchKey", -1L));
        assertTrue(reader.getJSONArray("languages").length() > 0);
    }
}
