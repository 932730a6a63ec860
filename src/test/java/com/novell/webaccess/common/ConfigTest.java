/*
 * Tests Config.LoadConfig. A second file merges over the first, and $(name) references expand to
 * values already known when the line is loaded; unknown names stay as written. A missing file
 * gives false and leaves the config empty.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new file in the temporary folder, which is removed after each
     * test, and returns its path.
     */
    private String write(String sName, String sText) throws Exception
    {
        File f = m_tmp.newFile(sName);
        Files.write(f.toPath(), sText.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void secondLoadMergesAndNamesExpand() throws Exception
    {
        Config cfg = new Config();
        // This is put before loading so that a.cfg's $(WebApp.Home.path) has a value to expand.
        cfg.put("WebApp.Home.path", "/home/app");
        assertTrue(cfg.LoadConfig(write("a.cfg",
            "# comment\nTemplates.path=$(WebApp.Home.path)/templates\nA=1\nB=$(A)-$(Unknown)\n")));
        assertTrue(cfg.LoadConfig(write("b.cfg", "A=2\nC=$(Templates.path)/x\n")));

        assertEquals("/home/app/templates", cfg.getProperty("Templates.path"));
        assertEquals("2", cfg.getProperty("A"));
        // B keeps "1" because it was expanded when a.cfg was read, so the later A=2 does not
        // change it.
        assertEquals("1-$(Unknown)", cfg.getProperty("B"));
        assertEquals("/home/app/templates/x", cfg.getProperty("C"));
    }

    @Test
    public void missingFileGivesFalse()
    {
        Config cfg = new Config();
        assertFalse(cfg.LoadConfig(new File(m_tmp.getRoot(), "none.cfg").getPath()));
        assertTrue(cfg.isEmpty());
    }
}
