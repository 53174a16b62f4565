package com.torrazo.richclient.datasource.convert;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.offline.schema.repository.Repository;
import com.torrazo.richclient.offline.schema.repository.RepositoryParser;
import com.torrazo.richclient.source.SourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The server's data source definitions changed: the local table is converted to the new definition and keeps its records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class RepositoryChangeHandlerTest {
	private static final String DBHS = "<DBHS><DataSource isn=\"1\" ctl=\"1\" name=\"NOTES\" location=\"LOCALDB\" flags=\"1028\" posType=\"R\" posKey=\"1\">"
			+ "<Field number=\"1\" name=\"ID\" type=\"4\" attr=\"N\" size=\"4\" length=\"9\"/>"
			+ "<Field number=\"2\" name=\"TITLE\" type=\"3\" attr=\"A\" size=\"11\" length=\"10\" nullable=\"Y\"/>%s"
			+ "<Key number=\"1\" name=\"NOTES_ID\" flags=\"0\"><Segment field=\"1\" flags=\"0\"/></Key></DataSource></DBHS>";
	private static final String URL = "/richclient?CACHE=dbh.xml|01/12/2026 10:00:00";

	@Test
	public void aTableWhoseDefinitionChangedIsConvertedWithItsRecords() throws Exception {
		CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ClientBootstrap.BootMode mode = ClientBootstrap.getMode();
		FieldMeta database = new FieldMeta();
		database.setLabel("LOCALDB");
		database.setDescription("local.db");
		database.setMaxLength(10);
		ClientManager.getInstance().getLayoutCache().getContext().getDataDefinitions().addDatabase("LOCALDB", database);
		String path = CacheManager.getEncryptedFilePath("local.db");
		new File(path).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE NOTES (ID INT NOT NULL,TITLE CHARACTER(11) NULL)");
		db.execSQL("CREATE UNIQUE INDEX NOTES_ID ON NOTES (ID)");
		db.execSQL("INSERT INTO NOTES VALUES (2,'Bob'),(1,'Alice')");
		db.close();
		// the definitions the local tables were made by, kept in the cache by the last session
		AesCacheStorage.getInstance().writeEntry(URL.split("\\|")[0], String.format(DBHS, "").getBytes("UTF-8"), null);
		try {
			byte[] changed = String.format(DBHS, "<Field number=\"3\" name=\"CITY\" type=\"3\" attr=\"A\" size=\"11\" length=\"10\" default=\"Unknown\"/>").getBytes("UTF-8");
			Repository repository = new Repository();
			new RepositoryParser(changed, repository);
			RepositoryChangeHandler handler = new RepositoryChangeHandler();
			handler.setRepositoryBytes(changed);
			handler.handleRepositoryChanges(repository, URL);
			handler.commit();

			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			List<String> rows = new ArrayList<String>();
			try (Cursor c = db.rawQuery("SELECT ID, TITLE, CITY FROM NOTES ORDER BY ID", null)) {
				while (c.moveToNext())
					rows.add(c.getInt(0) + ":" + c.getString(1).trim() + ":" + c.getString(2).trim());
			}
			db.close();
			assertEquals(List.of("1:Alice:Unknown", "2:Bob:Unknown"), rows);
		} finally {
			ClientBootstrap.setMode(mode);
			ReflectionHelpers.setStaticField(SourceManager.class, "instance", null); // its sync status
		}
	}
}
