/*
 * Sends one HTTP request authorized with a bearer token, buffers the response, parses it into rows
 * and emits the rows that fit the caller's limit. execute registers this object as listener on
 * both HttpClient, whose onHeader and onChunk record the content type and body, and XmlParser,
 * whose onRow emits rows; onCharacters feeds text to the parser. If the parser yields no rows, the
 * buffered body is reparsed as JSON to read the next-page token. Callbacks store failures in error
 * instead of throwing, so execute checks it before parsing.
 */
package ValvaNix;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

public class HttpCall implements ParseListener, ContentListener, ResultHandler, ValueListener {
	
	private XmlParser xmlParser = null;
	private Exception error = null;
	
	private int limit = -1;
	private int rowCount = 0;
	private int pageRowCount = 0;
	private int resultsSoFar = 0;
	private EncodingWriter responseWriter;
	private ResponseBuffer responseBody = new ResponseBuffer();
	private String nextPageToken = "";
	private boolean finished;
	private HttpClient httpClient = null;
	private String contentType = "";
	private String tableName;
	

	@Override
	public void execute(RequestContext reqCtx) throws SqlException {
		// Created before the request runs because onChunk writes every body chunk to it.
		responseWriter = new EncodingWriter("UTF8", this);
		
		// The token check runs before any request is built, so a blank token fails without a
		// connection.
		if (Strings.isBlank(reqCtx.getParam("oauthaccesstoken")))
			throw ErrorFactory.create(ErrorType.OAUTH, 196611,
				"You must provide the OAuth access token. Refer to the help documentation to obtain the access token.",
				new Object[0]);
		
		// -1 means no limit; resultsSoFar counts rows returned on earlier pages, so the limit
		// spans pages.
		limit = Strings.isBlank (reqCtx.getParam ("limit")) ? -1 : Strings.parseInt (reqCtx.getParam ("limit"));
		resultsSoFar = Strings.isBlank (reqCtx.getParam ("resultssofar")) ? 0 : Strings.parseInt (reqCtx.getParam ("resultssofar"));
		
		HttpRequest httpReq = new HttpRequest(reqCtx.getUrl(), ConfigParser.buildConfig(reqCtx));
		httpReq.setAuthorization("Bearer " + reqCtx.getParam("oauthaccesstoken"));
		httpReq.setContentType("application/json");
		tableName = reqCtx.getParam("tableName"); 
		
		// A verbosity below 3, or none (counted as 0), sets a 10-second timeout; higher verbosity
		// sets no timeout here.
		if (Strings.parseIntOrDefault(reqCtx.getParam("verbosity"), 0) < 3)
			httpReq.setTimeout(10 * 1000 * 1);
		
		httpClient = new HttpClient(httpReq);
		httpClient.setBody(reqCtx.getParam("postdata"));
		httpClient.setResponseListener(this);
		xmlParser = new XmlParser(reqCtx);
        xmlParser.setListener(this);
        xmlParser.setRecursive(true);
        xmlParser.setSeparator("|");
        xmlParser.setMode(XmlParser.MODE_DEFAULT);
        
        this.configureAggregation(reqCtx);
        
        // close runs in every case; errors from handleHttpError propagate after it, so the lines
        // below run only when the request succeeded.
        try {
        	httpClient.execute(reqCtx.getParam("requesttype"));
        } catch (SqlException serviceError){
        	handleHttpError(serviceError);
        } finally {
        	httpClient.close();
        }
        
			
		if (this.error != null)
			throw ExceptionUtil.wrap (this.error);
		
		xmlParser.parse();
		
		// No parsed rows ends paging: the listener is detached so the JSON reparse does not call
		// onRow, and the token is read from the first row under the lowercase name nextpagetoken.
		if (xmlParser.getRowCount() == 0) {
			finished = true;
			
			xmlParser.setListener(null);
			if (Strings.matches(contentType, "application/json", true)) {
	            this.xmlParser.parseJsonFrom(responseBody.getText(), "/json");
	        }
			if(xmlParser.getRows().size() > 0) {
				nextPageToken = xmlParser.getRows().get(0).get("nextpagetoken");
			}
		}
		else {
			finished = false;
		}		
	} 
	
	private void handleHttpError(SqlException serviceError) throws SqlException {
		String responseBodyText = responseBody.getText();
		
		// A 403 counts as not found only for the AccessControlRules table; every check needs a
		// body, so a null body always falls through to rethrowing serviceError.
		boolean NOT_FOUND =
				(httpClient.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND && responseBodyText != null && responseBodyText.contains("Not Found")) || 
				(httpClient.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST && responseBodyText != null && responseBodyText.contains("Invalid resource id value.")) ||
				httpClient.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN &&  responseBodyText != null && Strings.equalsIgnoreCase(this.tableName, "AccessControlRules");
		
		boolean INVALID_OAUTH =
				(httpClient.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && responseBodyText != null &&
				responseBodyText.contains("Request had invalid authentication credentials. Expected OAuth 2 access token, " +
					"login cookie or other valid authentication credential");
	

		if(NOT_FOUND) {
			throw ExceptionUtil.attachCause(ErrorFactory.createError(ErrorType.SQL, 0, "A row with that key was not found"), serviceError);
		} 
		else if (INVALID_OAUTH){
			// Only a 401 carrying this exact credential message becomes an OAuth error.
			throw ExceptionUtil.attachCauseAuth(ErrorFactory.createError(ErrorType.OAUTH, 196613, Strings.getMessage(serviceError)), serviceError);
		} 
		else {
			throw serviceError;
		}
	}
	
	private void configureAggregation(RequestContext reqCtx) throws SqlException {
		
		Hashtable<String, String> aliases;
        Hashtable<String, String> aggregateNames = new Hashtable<String, String>();
        Hashtable<String, String> commaSeparatedNames = new Hashtable<String, String>();
        ArrayList<String> repeatPaths = new ArrayList<String>();
        
        // The i-th aggregate xpath is paired with the i-th name; a repeated xpath keeps the last
        // name because put replaces the entry.
        for (int i = 0; i < reqCtx.getParamCount("aggregatexpaths"); ++i) {
            aggregateNames.put(reqCtx.getParamAt("aggregatexpaths", i), reqCtx.getParamAt("aggregatenames", i));
        }
        
        for (int i = 0; i < reqCtx.getParamCount("commaseparatedxpaths"); ++i) {
            commaSeparatedNames.put(reqCtx.getParamAt("commaseparatedxpaths", i), reqCtx.getParamAt("commaseparatednames", i));
        }
        
        this.xmlParser.setFieldNames(commaSeparatedNames);
        this.xmlParser.setAggregates(aggregateNames);
        this.xmlParser.setCommaSeparated(true);
        this.xmlParser.setAggregating(true);
        
        for (int i = 0; i < reqCtx.getParamCount("repeatElementXPath"); ++i) {
            repeatPaths.add(reqCtx.getParamAt("repeatElementXPath", i));
        }
        
        aliases = new Hashtable<String, String>();
        
        // Exposes the JSON nextPageToken as the column _nextPageToken_, which onRow reads on the
        // page's last row.
        aliases.put("/json/nextPageToken", "_nextPageToken_");
        this.xmlParser.setRepeatPaths(aliases, repeatPaths, true);
		
	}

	@Override
	public void onRow(RequestContext reqCtx) throws SqlException {

		++pageRowCount;
		ResponseEntry row = reqCtx.getRow();
		
		// The page's row count is read once, at the first row, and used to recognise the last row.
		if(rowCount == 0) {
			rowCount = xmlParser.getRowCount();
		}
        // Example: limit 25 with resultsSoFar 20 emits rows 1 to 5 and skips the rest; with no
        // limit, a 10-row page after 20 earlier rows stores "30|token" under rows@next on row 10.
        if(limit >= pageRowCount + resultsSoFar || limit == -1) {
        	
        	//Only store nextPage token on last row of the page if limit wasn't reached
        	if(pageRowCount == rowCount && limit != pageRowCount + resultsSoFar) {
        		String nextPage = row.get("_nextPageToken_");
        		if(!Strings.isBlank(nextPage)) {
        			reqCtx.setParam("rows" + "@" + "next", pageRowCount + resultsSoFar + "|" + nextPage);
        		}
            }
        	finished = false;
            reqCtx.emitRow();
        }
	}
	
	public String getNextPageToken() {
		return nextPageToken;
	}

	@Override
	public void onRows(ArrayList<ResponseEntry> rows) throws SqlException {}
	@Override
	public void onIntText(int code, String text) {}
	@Override
	public void onTriple(String name, int code, String value) {}
	@Override
	public void onBlockText(int code, String text) {}
	@Override
	public void onIndex(int index) {}
	@Override
	public void onTagged(int code, String tag) {}
	
	@Override
	public void onHeader(String key, String value) {
        // Header names are matched case-insensitively; the content type decides whether the
        // fallback JSON parse in execute runs.
        if (key.toLowerCase().equals("content-type")) {
        	xmlParser.setContentType(value);
        	this.contentType = value;
        }
    }
	
	@Override
	public void onTextTriple(int code, String first, String second) {}
	@Override
	public void onFlags(String name, boolean[] flags) {}
	@Override
	public void onColumnInfo(String first, String second, String third, String fourth, String fifth, boolean flag) {}
	@Override
	public void onBinary(byte[] data, String first, String second, String third, boolean[] flags) {}
	@Override
	public void onText(String text) {}
	@Override
	public void onCount(int count) {}
	@Override
	public void onLabeled(String label, int code, String value) {}
	
	@Override
	public void onChunk(int offset, long length, int origin, byte[] data) {
		// Only chunks whose offset argument is 1 are kept; a failure cannot be thrown from this
		// callback, so it is stored in error for execute to rethrow.
		if (offset == 1) {
			try {
				// Keeps the whole body, for error matching and for callers that read it whole.
                responseBody.append(data);
                responseWriter.write(data, 0, data.length);
            }
            catch (Exception ex) {
            	error = ex;
            }
        }
	}
	
	public boolean isFinished () {
        return finished;
    }
	
	public ResponseBuffer getResponseBody(){
		return this.responseBody;
	}
	
	@Override
	public void onCharacters(char[] chars, int start, int length) throws Exception {
        // Text accumulates in the parser until execute calls parse.
        xmlParser.appendText(new String(chars, start, length));
    }

	@Override
	public String getName() {
		return "";
	}
}
