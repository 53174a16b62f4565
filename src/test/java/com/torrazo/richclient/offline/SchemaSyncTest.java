package com.torrazo.richclient.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.Start;
import com.torrazo.core.startact;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.source.SourceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

/** The server's data source definitions (stubs/server/app sync*) change between two starts: the second converts the local table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.TestApplication.class) // the app's exit leaves the test's process running
public class SchemaSyncTest {

    @Test
    public void theNextStartConvertsTheLocalTableToTheChangedDefinitionWithItsRecords() throws Exception {
        assertEquals(List.of("1:Alice:Unknown", "2:Bob:Unknown"), convert("sync_dbh_2.xml", "SELECT ID, TITLE, CITY FROM NOTES ORDER BY ID"));
    }

    /** a nullable field added without a default: the records are kept, each with the field's empty value */
    @Test
    public void aFieldAddedWithoutADefaultGetsItsEmptyValueInTheRecords() throws Exception {
        assertEquals(List.of("1:Alice:", "2:Bob:"), convert("sync_dbh_5.xml", "SELECT ID, TITLE, CITY FROM NOTES ORDER BY ID"));
    }

    @Test
    public void aFieldMadeLongerIsConvertedWithTheRecords() throws Exception {
        String table = "CREATE TABLE NOTES (ID INT NOT NULL,TITLE CHARACTER(21) NULL)";
        assertEquals(List.of("1:Alice:" + table, "2:Bob:" + table),
                convert("sync_dbh_3.xml", "SELECT ID, TITLE, (SELECT sql FROM sqlite_master WHERE name = 'NOTES') FROM NOTES ORDER BY ID"));
    }

    @Test
    public void definitionsThatDoNotParseKeepTheLocalTableAndItsRecords() throws Exception {
        assertEquals(List.of("1:Alice:Alice", "2:Bob:Bob"), convert("sync_dbh_4.xml", "SELECT ID, TITLE, TITLE FROM NOTES ORDER BY ID"));
    }

    /** Starts the app, puts two records in NOTES, replaces the definitions by the file named, starts again and reads the query's rows. */
    private List<String> convert(String definitions, String query) throws Exception {
        Start phone = new Start();
        ClientBootstrap.BootMode mode = ClientBootstrap.getMode();
        File app = Files.createTempDirectory("app").toFile();
        for (File f : new File("stubs/server/app").listFiles()) Files.copy(f.toPath(), new File(app, f.getName()).toPath());
        Server server = new Server(app, Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        try {
            Start.setUrl("http://127.0.0.1:" + server.getPort() + "/sync.properties");
            phone.launch(startact.class);
            assertTrue("first:\n" + phone.screen(), phone.waitFor(() -> OfflineStartTest.showsNotes(phone), 60000));
            phone.exit();
            CoreApplication.getInstance().MainAct.finish(); // the process ends
            ReflectionHelpers.setStaticField(SourceManager.class, "instance", null);
            String path = CacheManager.getEncryptedFilePath("local.db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            db.execSQL("CREATE TABLE NOTES (ID INT NOT NULL,TITLE CHARACTER(11) NULL)");
            db.execSQL("CREATE UNIQUE INDEX NOTES_ID ON NOTES (ID)");
            db.execSQL("INSERT INTO NOTES VALUES (2,'Bob'),(1,'Alice')");
            db.close();
            // the server's definition changes, with a new modification time
            Files.copy(new File(app, definitions).toPath(), new File(app, "sync_dbh.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            Path initial = new File(app, "initial_Sync.xml").toPath();
            Files.write(initial, new String(Files.readAllBytes(initial), UTF_8).replace("10:00:00", "11:00:00").getBytes(UTF_8));

            phone.launch(startact.class);
            // definitions that do not parse show the conversion's error box
            assertTrue("second:\n" + phone.screen(), phone.waitFor(() -> OfflineStartTest.showsNotes(phone) || phone.screen().contains("Failed to convert"), 60000));
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            List<String> rows = new ArrayList<String>();
            try (Cursor c = db.rawQuery(query, null)) {
                while (c.moveToNext()) rows.add(c.getInt(0) + ":" + c.getString(1).trim() + ":" + c.getString(2).trim());
            }
            db.close();
            return rows;
        } finally {
            phone.exit();
            server.stop();
            ClientBootstrap.setMode(mode);
            ReflectionHelpers.setStaticField(SourceManager.class, "instance", null);
        }
    }
}
