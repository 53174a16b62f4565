package com.torrazo.richclient.offline.schema.repository;

import android.util.Xml;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.datasource.convert.ConversionException;
import com.torrazo.richclient.datasource.convert.RepositoryChangeHandler;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.richclient.source.SourceManager;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

/** The data source (table) definitions of the application, by data source id. */
public class Repository {
	public final Map<DataSourceId, DataSourceDef> tables = new LinkedHashMap<DataSourceId, DataSourceDef>();
	private final Provider provider = new Provider();

	/** holds where the sources the repository refers to are read from */
	public static class Provider {
		private BytesProvider bytesProvider;

		public void setProvider(BytesProvider value) {
			bytesProvider = value;
		}

		public byte[] getBytes(String key) {
			return bytesProvider == null ? null : bytesProvider.getBytes(key);
		}
	}

	public Provider getProvider() {
		return provider;
	}

	public void addTable(DataSourceDef table) {
		tables.put(table.getDataSourceId(), table);
	}

	public DataSourceDef findTable(DataSourceId id) {
		return tables.get(id);
	}

	public DataSourceDef getDefinition(DataSourceId id) {
		return findTable(id);
	}

	/** the data source number dataSource of the component (ctl) ctlIndex */
	public DataSourceDef getDataSourceDef(int ctlIndex, int dataSource) {
		return findTable(new DataSourceId(dataSource, ctlIndex));
	}

	public DataSourceDef getResourceSet(int ctlIndex, int dataSource) {
		return getDataSourceDef(ctlIndex, dataSource);
	}

	/** reads the &lt;DBHS&gt;...&lt;/DBHS&gt; section at the position of the client's text buffer */
	public void fillData() {
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		int end = cursor.getText().indexOf("</DBHS>", cursor.getPosition()) + "</DBHS>".length();
		String xml = cursor.readText(end);
		cursor.setPosition(end);
		try {
			new RepositoryParser(xml.getBytes(Xml.Encoding.UTF_8.toString()), this);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * reads the definitions from the source the text buffer's &lt;dbhDataIdsUrl val=".."/&gt; names. Online, they are read
	 * first without entering the cache, which keeps the definitions the local tables were made by: the local tables are
	 * converted to them by the local transaction that the session commits, or rolls back on a ConversionException.
	 */
	@SneakyThrows
	public void fillFromUrl() {
		XmlCursor cursor = ClientManager.getInstance().getTextBuffer();
		int end = cursor.getText().indexOf("/>", cursor.getPosition());
		String url = XmlCursor.unescape(XmlCursor.splitTokens(cursor.readText(end), "\"").get(1));
		cursor.setPosition(end + "/>".length());
		if (ClientBootstrap.getMode() == ClientBootstrap.BootMode.LOCAL) {
			new RepositoryParser(SourceManager.getInstance().readSource(url, true), this);
			return;
		}
		CacheManager.CacheOptions options = CacheManager.getInstance().new CacheOptions();
		options.setUseCache(true);
		byte[] bytes = ServerConnection.getInstance().sendHttpRequest(url, null, null, true, options);
		RepositoryParser parser = new RepositoryParser(bytes, this);
		RepositoryChangeHandler handler = new RepositoryChangeHandler();
		handler.setRepositoryBytes(bytes);
		ClientManager.getInstance().getLayoutCache().setLocalTransaction(handler);
		if (!parser.complete)
			throw new ConversionException(url, "the definitions do not parse");
		handler.handleRepositoryChanges(this, url);
		SourceManager.getInstance().readSource(url, true);
	}
}
