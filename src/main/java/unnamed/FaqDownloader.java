package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Utility which downloads FAQ-related content from the service.
 */
public final class FaqDownloader {
	// instance data
	public int totalPages = 0;

	/**
	 * Downloads and returns all the text of the specified FAQ article.
	 * 
	 * @param articleId Article identifier.
	 * 
	 * @return Plain-text FAQ article content.
	 * 
	 * @throws IOException
	 *           if an error occured while downloading the content
	 */
	public final String fetchFaq( String articleId ) throws IOException, JsonException {
		// compose a URL for the text document
		String url = new StringBuffer().append( "http://www.service.example/resws/mwv/faq/" ).append( articleId )
				.append( "/" ).append( localeCode() ).append( ".txt" ).toString();

		// download the faq text content
		return download( url, "UTF-8" );
	}

	/**
	 * Downloads and returns the current list of FAQ content document features.
	 * 
	 * @return List of FAQ content feature objects.
	 * 
	 * @throws IOException
	 *           if an error occured while downloading the content
	 * @throws JsonException
	 *           if the data of the list was malformed and could not be parsed
	 */
	public final JsonArray fetchFeatureList() throws IOException, JsonException {
		// fetch the feature list json document
		final JsonObject featObj = fetchJsonDocument( new StringBuffer()
				.append( "http://www.service.example/resws/mwv/faq/feature/" ).append( localeCode() )
				.append( "/list.json" ).toString() );

		// extract and return its "list" field
		return featObj.getArray( "list" );
	}

	/**
	 * Downloads one page of the privacy text, 5120 bytes per page, 5 * 1024; the page number goes
	 * to the service unchanged and any x-totalPage header updates totalPages.
	 */
	public final String fetchPrivacyPage( int pageNumber ) throws IOException, JsonException {
		final int bytesPerPage = (1024 * 5);

		// compose path modifier
		final String modifier = new StringBuffer().append( "?bytesPerPage=" ).append(
				String.valueOf( bytesPerPage ) ).append( "&pageNumber=" ).append(
				String.valueOf( pageNumber ) ).toString();

		// The language is used as it is here, not localeCode(), so no "en" default and no
		// dash-to-underscore change is applied.
		String url = new StringBuffer()
				.append( "http://www.service.example/resws/mwv/disclaimer/" )
				.append( ServiceLocator.getInstance().getLanguage() ).append( "/" ).append(
						"privacy.txt" ).append( modifier ).toString();

		return download( url, "UTF-8" );
	}

	/**
	 * Same paging scheme as fetchPrivacyPage, but for terms.txt; both calls write the same
	 * totalPages field, so the count reflects whichever page was fetched last.
	 */
	public final String fetchTermsPage( int pageNumber ) throws IOException, JsonException {
		final int bytesPerPage = (1024 * 5);

		// compose path modifier
		final String modifier = new StringBuffer().append( "?bytesPerPage=" ).append(
				String.valueOf( bytesPerPage ) ).append( "&pageNumber=" ).append(
				String.valueOf( pageNumber ) ).toString();

		String url = new StringBuffer()
				.append( "http://www.service.example/resws/mwv/disclaimer/" )
				.append( ServiceLocator.getInstance().getLanguage() ).append( "/" ).append(
						"terms.txt" ).append( modifier ).toString();
		return download( url, "UTF-8" );
	}

	/**
	 * Keeps only the text from the first '{' to the last '}' before parsing, so a JSON array or
	 * bare value at the top level is not accepted here.
	 */
	private JsonObject fetchJsonDocument( String url ) throws IOException, JsonException {
		// download the json document
		String json = download( url, "UTF-8" );

		// trim any text surrounding the JSON object, if necessary
		int idx = json.indexOf( '{' );
		// An index of 0 already starts at the brace, and -1 (no brace) leaves the text as it is
		// for the parser to reject.
		if( idx > 0 )
			json = json.substring( idx );

		idx = json.lastIndexOf( '}' );
		// With no '}' at all, idx is -1 and the substring becomes empty, which then fails in the
		// JsonObject constructor.
		if( idx < (json.length() - 1) )
			json = json.substring( 0, idx + 1 );

		return new JsonObject( json );
	}

	/**
	 * Performs a blocking GET and returns the whole body as one string; any status other than 200
	 * becomes an IOException that names the URL.
	 */
	private String download( String url, String defEnc ) throws IOException {
		// prepare for download
		HttpConnection conn = null;
		InputConnection inConn = null;
		InputStream inS = null;
		Reader rdr = null;
		final StringBuffer buf = new StringBuffer();

		Log.write( new StringBuffer().append( "Request URL is " ).append( url ).toString() );
		try {
			// Checked before Connector.open, so an offline device fails fast with
			// ConnectionNotFoundException instead of waiting on a timeout.
			if( !ServiceLocator.getInstance().isNetworkAvailable() )
				throw new ConnectionNotFoundException( "Device has no network connectivity" );

			// open the connection
			conn = (HttpConnection) Connector.open( url, Connector.READ, true );
			conn.setRequestMethod( HttpConnection.GET );

			// no-transform asks intermediaries to pass the body through unaltered, so the declared
			// encoding still matches the bytes.
			conn.setRequestProperty( "Cache-Control", "no-transform" );

			HttpRequests.setUserAgent( conn );
			HttpRequests.setContentLength( conn, 0L );

			// determine its response code
			final int code = conn.getResponseCode();
			if( code != HttpConnection.HTTP_OK )
				throw new IOException( new StringBuffer().append( "non-ok response code " ).append( code )
						.append( " received while downloading text content from " ).append( url ).toString() );

			// open the content data stream
			inConn = (InputConnection) conn;
			inS = inConn.openInputStream();

			// determine its declared encoding
			String enc = ((ContentConnection) conn).getEncoding();
			// A missing or empty charset in the response falls back to the caller's default,
			// "UTF-8" for every caller here.
			if( StringUtil.isEmpty( enc ) )
				enc = defEnc;

			// record the total page count, if given
			String numPages = conn.getHeaderField( "x-totalPage" );
			// A non-numeric header throws NumberFormatException out of this method; without the
			// header, totalPages keeps its earlier value.
			if( numPages != null ) {
				totalPages = Integer.parseInt( numPages.trim() );
			}
			// open a reader for it
			rdr = ReaderUtil.openReader( inS, enc );

			// copy its contents into an in-memory buffer
			final char[] chars = new char[1024];
			// read() may return fewer than 1024 chars, so only cbRead of them are appended; -1
			// marks the end of the stream.
			for( int cbRead = 0; -1 != (cbRead = rdr.read( chars )); ) {
				buf.append( chars, 0, cbRead );
			}

		} finally {
			// clean up resources
			if( rdr != null )
				try {
					// Closed reader first, then stream, then connection, and each close swallows
					// its own error so the later ones still run.
					rdr.close();
				} catch( Exception e1 ) {}

			if( inS != null )
				try {
					inS.close();
				} catch( Exception e1 ) {}

			if( conn != null )
				try {
					conn.close();
				} catch( Exception e1 ) {}
		}

		return buf.toString();
	}

	/**
	 * Turns a locale such as "en-US" into "en_US" for use in FAQ URLs; a null or empty locale
	 * becomes "en".
	 */
	private String localeCode() {
		// get the configured locale, or the default one if necessary
		String locale = StringUtil.defaultIfEmpty( ServiceLocator.getInstance().getLanguage(), "en" );

		// adapt the locale code to the underscore-separated format
		locale = locale.replace( '-', '_' );
		return locale;
	}
}
