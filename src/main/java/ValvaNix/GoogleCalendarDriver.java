/*
 * Implements a JDBC driver that registers itself with DriverManager when the class loads,
 * recognises Google Calendar connection URLs and turns them into GoogleCalendarConnection objects.
 * acceptsURL decides which URL prefixes are handled. connect strips the prefix, normalises and
 * optionally checks the caller's property names, merges them with the settings parsed from the
 * rest of the URL, and passes the result to ConnectionManager before configuring the new
 * connection. getPropertyInfo reports the supported properties in one of two ways: from a
 * ProductDefinition for product-prefixed URLs, or from a fixed table whose values come from the
 * URL text or the caller's Properties. The driverPrefixes array and the public runtimeKey are
 * static state shared by every instance and every call.
 */
package ValvaNix;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Extends BaseDriver, which is where the checkPropertyName used by connect comes from, since
 * neither this class nor java.sql.Driver declares it. Instances hold no fields of their own, so
 * one registered instance can serve every connect call.
 */
public class GoogleCalendarDriver extends BaseDriver implements Driver {
  /**
   * Holds the same array object as ProductRegistry.productNames, not a copy, so changes made to
   * that array are seen here. All three loops over it start at index 1, so entry 0 never forms a
   * prefix. An entry such as "abc" yields the accepted forms "abc:jdbc:googlecalendar:" and "abc:"
   * followed by the 26-character base prefix.
   */
  private static final String[] driverPrefixes = ProductRegistry.productNames;
  /**
   * Process-wide fallback for the "rtk" setting. connect copies it in only when neither the caller
   * nor the URL supplied a non-empty value. Because the field is public, static and not final, the
   * value used is whatever was assigned when connect runs, and it applies to every connection
   * opened afterwards.
   */
  public static String runtimeKey;

  // DriverManager only uses a driver that registers itself when its class is loaded.
  static {
    try {
      // The instance built here is the one DriverManager hands URLs to. The constructor does
      // nothing, so a failure at this point comes from registerDriver itself.
      java.sql.DriverManager.registerDriver(new GoogleCalendarDriver());
    } catch (SQLException ex) {
      // Wrapping the checked exception in ExceptionInInitializerError makes class initialisation
      // fail. Later uses of the class then raise NoClassDefFoundError rather than running with an
      // unregistered driver.
      throw new ExceptionInInitializerError(ex);
    }
  }

  /**
   * Empty on purpose: the static block calls it once, and connect later passes the instance to
   * ConnectionSetup.configure.
   */
  public GoogleCalendarDriver() throws SQLException {
  }

  /**
   * Checks if the given URL uses one of the prefixes handled by this driver.
   * @param url the JDBC URL
   * @return if the driver supports the protocol; false for a null or empty URL.
   */
  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // Read on every call rather than cached, so changing the setting affects the next check.
    // Boolean.parseBoolean returns true only for "true" in any letter case. When true, only the
    // bare short form tested two steps below is refused; product-prefixed short forms in the loop
    // are still accepted.
    boolean useCDataPrefixOnly = Boolean.parseBoolean(SettingsUtil.getSetting("cdata.jdbc.useCDataPrefixOnly", "false"));

    // Null and empty URLs are rejected before lower-casing, so neither can cause a
    // NullPointerException here.
    if (url == null || url.isEmpty()) {
      return false;
    } else {
      // Only this local copy is lower-cased, which makes every prefix test case-insensitive. For
      // example, "JDBC:GoogleCalendar:Scope=x" becomes "jdbc:googlecalendar:scope=x" and matches
      // the short form. connect lower-cases the URL again on its own.
      url = url.toLowerCase();
    }

    // The configuration-only form used by connect starts with this same 26-character prefix, so it
    // is accepted here without a separate test.
    if (url.startsWith("jdbc:cdata:googlecalendar:")) {
      return true;
    }
    // With the setting false, "jdbc:googlecalendar:" is accepted even when nothing follows it.
    // connect then finds no branch that matches and carries on with an empty connection string.
    if (!useCDataPrefixOnly && url.startsWith("jdbc:googlecalendar:")) {
      return true;
    }
    // The first matching entry decides. Both the long and the short base prefix are allowed after
    // "entry:", whatever the setting read above says.
    for (int z = 1; z < driverPrefixes.length; z++) {
      if (url.startsWith(driverPrefixes[z] + ":" + "jdbc:cdata:googlecalendar:")) {
        return true;
      } else if (url.startsWith(driverPrefixes[z] + ":" + "jdbc:googlecalendar:")) {
        return true;
      }
    }
    // Any other URL, including a bare product name with no base prefix after it, returns false so
    // that DriverManager can offer the URL to other registered drivers.
    return false;
  }

  /**
   * Builds a new list on every call, so callers may change it without affecting later calls. All
   * names are already in the normalised form connect produces: lower case, no spaces and no
   * underscores. connect uses the list twice, first to widen the set of names accepted by
   * validation, then as the keys copied from the normalised caller properties into the driver
   * settings with no default value.
   */
  private static ArrayList<String> getConnectionPropertyNames() {
    ArrayList<String> names = new ArrayList<String>();
    names.add("allownormalizebitasbool");
    names.add("allowreadonlycolumnsinupdate");
    names.add("appendzerosuffixtodecimal");
    names.add("booleanasbit");
    names.add("booleancolumnsize");
    names.add("cachecommandtimeout");
    names.add("cachedbhaspoolingenabled");
    names.add("cacheoptions");
    names.add("cacheschema");
    names.add("cachestatusconnection");
    names.add("cachestatusprovider");
    names.add("cachetransactionsize");
    names.add("charset");
    names.add("checkpromptmode");
    names.add("class");
    names.add("clientculture");
    names.add("connecttimeout");
    names.add("contentbidiformatstr");
    names.add("convertdatetimetogmt");
    names.add("culture");
    names.add("customizeddefaultcatalogname");
    names.add("customizeddefaultschemaname");
    names.add("customizedlog");
    names.add("database");
    names.add("datestringformat");
    names.add("datetimestringformat");
    names.add("dbtable");
    names.add("decimalroundingmode");
    names.add("defaultbinarysize");
    names.add("defaultcolumnsize");
    names.add("defaultdecimalprecision");
    names.add("defaultdecimalscale");
    names.add("defaultlongvarcharcolumnsize");
    names.add("defaulttimestampscale");
    names.add("disabletelemetry");
    names.add("driver");
    names.add("driverconfigonly");
    names.add("emptydatevalue");
    names.add("enabledscripttypes");
    names.add("enableexecspschemaonlyquery");
    names.add("enableloosecriteriaevaluation");
    names.add("enablemultipesyncs");
    names.add("enablepowerbicriteriamodifier");
    names.add("encalgo");
    names.add("enciv");
    names.add("enckey");
    names.add("enckeylen");
    names.add("excludeembeddedschemas");
    names.add("executestoredprocforschema");
    names.add("fetchsize");
    names.add("hideconnectionstringinlog");
    names.add("hidecustomerdatainexceptions");
    names.add("hideproperties");
    names.add("httpversion");
    names.add("identifierquotestring");
    names.add("ignoretypeerrors");
    names.add("ignoretypes");
    names.add("includespresultcolumns");
    names.add("includesynonyms");
    names.add("invariantdecimalstring");
    names.add("jar");
    names.add("javatruststorepassword");
    names.add("javatruststorepath");
    names.add("javatruststoreprovider");
    names.add("javatruststoretype");
    names.add("jdbcdriverclassname");
    names.add("jdbcurl");
    names.add("logprefix");
    names.add("maxbinarysize");
    names.add("maxkeycolumnsize");
    names.add("maxprecision");
    names.add("maxthreads");
    names.add("metadatabidiformatstr");
    names.add("metadatasources");
    names.add("minimumdatetime");
    names.add("oauthencryptkey");
    names.add("oauthgranttype");
    names.add("oauthrefreshcontext");
    names.add("odadriverclass");
    names.add("odajndiname");
    names.add("odapassword");
    names.add("odapropertyconfigid");
    names.add("odaurl");
    names.add("odauser");
    names.add("oemkey");
    names.add("password");
    names.add("platformsslvalidatormode");
    names.add("pli");
    names.add("preferreddateformats");
    names.add("preferredtimeformats");
    names.add("preloaddatalocation");
    names.add("prompt");
    names.add("providerpermissions");
    names.add("pwd");
    names.add("query");
    names.add("querycache");
    names.add("queryenginemode");
    names.add("refreshmetadataonschemadiscovery");
    names.add("remarksreporting");
    names.add("replaceinvaliddateswithnull");
    names.add("replaceinvalidvalueswithnull");
    names.add("replicateignoredeletederrors");
    names.add("replicateinterval");
    names.add("replicatestartdate");
    names.add("reportmetadataexceptions");
    names.add("returncatalog");
    names.add("returnschema");
    names.add("returnviewsastables");
    names.add("rowsetbuffer");
    names.add("schemacacheduration");
    names.add("selectmethod");
    names.add("serialization.format");
    names.add("setbigstringtryclob");
    names.add("showalldayeventtime");
    names.add("sqldbmsname");
    names.add("sslcert");
    names.add("supportaccesslinkedmode");
    names.add("supportenhancedsql");
    names.add("supportnativedatatype");
    names.add("supportscatalogsintabledefinitions");
    names.add("supportsschemasintabledefinitions");
    names.add("testpooledconnection");
    names.add("throwskeynotfound");
    names.add("timestringformat");
    names.add("tokenstorecontext");
    names.add("transactionasbatch");
    names.add("uid");
    names.add("url");
    names.add("usecacheinaccesslinkedmode");
    names.add("usecolumnlabelascolumnname");
    names.add("useinternalsecurityapi");
    names.add("useplatformsslvalidator");
    names.add("user");
    names.add("useragent");
    names.add("userid");
    names.add("username");
    names.add("userviewsschemaname");
    names.add("validatestoredprocedureparameters");
    names.add("webservertimeout");
    return names;
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null instead of throwing follows the Driver contract and lets DriverManager try
    // the next registered driver with the same URL.
    if (!acceptsURL(url)) {
      return null;
    }

    // Names of all connection properties known to the provider; used to validate
    // the given properties unless the connection string starts with "novalidation:".
    HashSet<String> validProperties = new HashSet<String>();

    // Every entry is lower case with no spaces or underscores, because it is compared against keys
    // normalised that way; an entry written with capitals could never match.
    validProperties.add("authscheme");
    validProperties.add("autocache");
    validProperties.add("awsworkloadidentityconfig");
    validProperties.add("azureworkloadidentityconfig");
    validProperties.add("batchsize");
    validProperties.add("browsableschemas");
    validProperties.add("cacheconnection");
    validProperties.add("cachedriver");
    validProperties.add("cachelocation");
    validProperties.add("cachemetadata");
    validProperties.add("cachetolerance");
    validProperties.add("callbackurl");
    validProperties.add("connectionlifetime");
    validProperties.add("connectonopen");
    validProperties.add("delegatedserviceaccounts");
    validProperties.add("eventsscope");
    validProperties.add("firewallautodetect");
    validProperties.add("firewallpassword");
    validProperties.add("firewallport");
    validProperties.add("firewallserver");
    validProperties.add("firewalltype");
    validProperties.add("firewalluser");
    validProperties.add("initiateoauth");
    validProperties.add("location");
    validProperties.add("logfile");
    validProperties.add("logmodules");
    validProperties.add("maxlogfilecount");
    validProperties.add("maxlogfilesize");
    validProperties.add("maxrows");
    validProperties.add("oauthaccesstoken");
    validProperties.add("oauthclientid");
    validProperties.add("oauthclientsecret");
    validProperties.add("oauthexpiresin");
    validProperties.add("oauthjwtcert");
    validProperties.add("oauthjwtcertpassword");
    validProperties.add("oauthjwtcertsubject");
    validProperties.add("oauthjwtcerttype");
    validProperties.add("oauthjwtissuer");
    validProperties.add("oauthjwtsubject");
    validProperties.add("oauthrefreshtoken");
    validProperties.add("oauthsettingslocation");
    validProperties.add("oauthtokentimestamp");
    validProperties.add("oauthverifier");
    validProperties.add("offline");
    validProperties.add("other");
    validProperties.add("poolidletimeout");
    validProperties.add("poolmaxsize");
    validProperties.add("poolminsize");
    validProperties.add("poolwaittime");
    validProperties.add("proxyauthscheme");
    validProperties.add("proxyautodetect");
    validProperties.add("proxyexceptions");
    validProperties.add("proxypassword");
    validProperties.add("proxyport");
    validProperties.add("proxyserver");
    validProperties.add("proxyssltype");
    validProperties.add("proxyuser");
    validProperties.add("pseudocolumns");
    validProperties.add("readonly");
    validProperties.add("requestingserviceaccount");
    validProperties.add("rtk");
    validProperties.add("scope");
    validProperties.add("showdeleted");
    validProperties.add("sslservercert");
    validProperties.add("supportsalldrives");
    validProperties.add("tables");
    validProperties.add("timeout");
    validProperties.add("useconnectionpooling");
    validProperties.add("userdefinedviews");
    validProperties.add("usesimplenames");
    validProperties.add("verbosity");
    validProperties.add("views");
    validProperties.add("workloadpoolid");
    validProperties.add("workloadprojectid");
    validProperties.add("workloadproviderid");

    // Merging the shared list keeps one set for validation. A name present in both lists is simply
    // stored once by the HashSet.
    ArrayList<String> coreProperties = getConnectionPropertyNames();
    for (String coreProperty : coreProperties) {
      validProperties.add(coreProperty);
    }

    // Stays null for the plain prefixes. It is set only by the product-prefix loop, and when it is
    // set, every caller property is written straight into driverSettings in the loop below.
    ProductDefinition productDefinition = null;

    // Remains empty when no branch below matches, for example for a URL that is exactly a base
    // prefix with nothing after it.
    String connectionString = "";
    boolean isConfigurationOnly = false;

    // Tested before the plain 26-character prefix, which this 33-character form also starts with;
    // in the other order, "config:" would stay at the front of the connection string. For example,
    // the config prefix followed by "Location=x" leaves "Location=x" and marks the connection as
    // configuration-only.
    if (url.toLowerCase().startsWith("jdbc:cdata:googlecalendar:config:")) {
      connectionString = url.substring("jdbc:cdata:googlecalendar:config:".length());
      isConfigurationOnly = true;
    } else if (url.toLowerCase().startsWith("jdbc:cdata:googlecalendar:") && url.length() > "jdbc:cdata:googlecalendar:".length()) {
      connectionString = url.substring("jdbc:cdata:googlecalendar:".length());
    } else if (url.toLowerCase().startsWith("jdbc:googlecalendar:") && url.length() > "jdbc:googlecalendar:".length()) {
      // For example, "jdbc:GoogleCalendar:InitiateOAuth=OFF" matches after lower-casing, and
      // removing the 20-character prefix leaves "InitiateOAuth=OFF".
      connectionString = url.substring("jdbc:googlecalendar:".length());
    } else {
      String urlLCase = url.toLowerCase();

      // The short product form is tested before the long one, and the break means the first
      // matching entry wins. The matched entry also selects a ProductDefinition from the registry,
      // which may come back null; in that case the fallback further down applies.
      for (int z = 1; z < driverPrefixes.length; z++) {
        String productPrefix = driverPrefixes[z] + ":" + "jdbc:googlecalendar:";
        String productPrefixConfig = driverPrefixes[z] + ":" + "jdbc:cdata:googlecalendar:";

        if (urlLCase.startsWith(productPrefix)) {
          connectionString = url.substring(productPrefix.length());
          // The entry is passed to lookup exactly as stored in the array, not in the lower-cased
          // form used for matching.
          productDefinition = ProductRegistry.lookup(driverPrefixes[z]);
          break;
        } else if (urlLCase.startsWith(productPrefixConfig)) {
          connectionString = url.substring(productPrefixConfig.length());
          productDefinition = ProductRegistry.lookup(driverPrefixes[z]);
          break;
        }
      }
    }

    boolean validateConnectionProperties = true;

    // The test is case-sensitive and applies to the text after the prefix, so "NoValidation:"
    // stays in place and validation stays on. "novalidation:Foo=1" becomes "Foo=1", and unknown
    // names are then accepted without being checked.
    if (connectionString.startsWith("novalidation:")) {
      connectionString = connectionString.substring("novalidation:".length());
      validateConnectionProperties = false;
    }

    // propertySet keeps the caller's values under normalised keys and is later passed to
    // configure. driverSettings becomes the settings handed to createSettings. originalProperties
    // records every value, from the caller and then from the URL, under the same keys.
    Properties propertySet = new Properties();

    Hashtable<Object, Object> driverSettings = new Hashtable<Object, Object>();
    Hashtable<Object, Object> originalProperties = new Hashtable<Object, Object>();

    // When the manager already holds settings for this exact connection string, the caller's
    // Properties are skipped entirely: nothing is validated or copied, and configure later
    // receives an empty propertySet.
    if (ConnectionManager.getInstance().findSettings(connectionString) == null) {
      for (Iterator<Object> it = info.keySet().iterator(); it.hasNext(); ) {
        // The cast requires every key in info to be a String. A key of another type throws
        // ClassCastException here, outside the try block, so it reaches the caller without being
        // turned into an SQLException.
        String key = (String)it.next();

        // Spaces are removed and case is folded first, so "Initiate OAuth" and "INITIATEOAUTH"
        // both become "initiateoauth".
        String lKey = key.replace(" ", "").toLowerCase();

        // Keys starting with "_persist_" keep their underscores and skip validation, so
        // "_persist_token" passes through unchanged, while "OAuth_Client_Id" becomes
        // "oauthclientid" and is checked.
        if (!lKey.startsWith("_persist_")) {
          lKey = lKey.replace("_", "");

          if (validateConnectionProperties) {
            // This check runs outside the try block below, so whatever checkPropertyName throws
            // reaches the caller unchanged rather than through toSqlException.
            checkPropertyName(validProperties, lKey.toLowerCase());
          }
        }

        // Two caller keys that normalise to the same name, such as "Scope" and "scope", share one
        // entry. The one iterated last is kept, and Properties gives no iteration order.
        propertySet.put(lKey, info.get(key));
        originalProperties.put(lKey, info.get(key));

        if (productDefinition != null) {
          // Only for product-prefixed URLs: every caller property goes into driverSettings whether
          // or not the definition lists it. putValue keeps InputStream values as objects and
          // converts everything else to a string.
          putValue(driverSettings, lKey, propertySet.get(lKey));
        }
      }

      // Records where the definition came from. A definition found from the URL's product prefix
      // has all of its entries copied; the "jdbc" fallback has only the entries marked optional
      // copied.
      boolean isFromUrl = true;

      if (productDefinition == null) {
        productDefinition = ProductRegistry.lookup("jdbc");
        isFromUrl = false;
      }

      // Thrown outside the try block, so the caller receives this exact SQLException message.
      if (productDefinition == null) {
        throw new SQLException("No property definitions found for product: jdbc");
      }

      // Each entry supplies its name as field(0), lower-cased to match the normalised keys in
      // propertySet, and its default as field(3). describeProperties reads the same two fields as
      // the name and value it reports.
      while (productDefinition.hasNext()) {
        // For a plain URL, caller values reach driverSettings only through this copy and the
        // core-name copy below. A non-optional entry in the fallback definition therefore gets
        // nothing copied, even when the caller supplied it.
        if (isFromUrl | productDefinition.isOptional()) {
          copyProperty(driverSettings, productDefinition.field(0), propertySet, productDefinition.field(0).toLowerCase(), productDefinition.field(3));
        }
      }

      // Runs after the definition entries. Because the default is null, a core name the caller did
      // not give is left out of driverSettings rather than set empty, and any default already
      // written for it by the definition loop stays in place.
      for (String key : coreProperties) {
        copyProperty(driverSettings, key, propertySet, key.toLowerCase(), null);
      }
    }

    try {
      // resolvePath and the parse run inside the try block, so a failure in either, such as an
      // unparsable connection string, surfaces as the SQLException built by toSqlException.
      String driverPath = DriverErrorHelper.resolvePath(connectionString);

      Hashtable<String, String> configProperties = ConfigParser.parse(driverPath);

      for (Enumeration<String> e = configProperties.keys(); e.hasMoreElements(); ) {
        String key = e.nextElement();
        // URL values are trimmed, whereas values from info are stored as given; " x " from the URL
        // therefore becomes "x", while the same text in info keeps its spaces.
        String value = configProperties.get(key).trim();

        // Keys are normalised exactly like the caller's keys above, so a name given both ways ends
        // up in a single entry.
        key = key.replace(" ", "").toLowerCase();

        if (!key.startsWith("_persist_")) {
          key = key.replace("_", "");

          if (validateConnectionProperties) {
            checkPropertyName(validProperties, key.toLowerCase());
          }
        }

        // Written after the caller's values, so the URL wins. With info Timeout=30 and a URL
        // containing "Timeout=90", driverSettings and originalProperties both end with "90", while
        // propertySet, which goes to configure, still holds 30.
        driverSettings.put(key, value);
        originalProperties.put(key, value);
      }

      // Only fills a missing or empty value, so a non-empty rtk from the caller or the URL is
      // kept. The check runs after the URL merge so that both sources count.
      if (runtimeKey != null && (driverSettings.get("rtk") == null || driverSettings.get("rtk").toString().isEmpty())) {
        driverSettings.put("rtk", runtimeKey);
      }

      if (isConfigurationOnly) {
        // Written after both merges, so it replaces any driverconfigonly value from the caller or
        // the URL. The lower-casing gives "driverconfigonly", matching the normalised key form
        // used everywhere else in the table.
        driverSettings.put("DriverConfigOnly".toLowerCase(), "true");
      }

      // All writes to driverSettings and originalProperties, including rtk and driverconfigonly,
      // must happen before this call so that the created settings include them.
      ConnectionSettings settings = ConnectionManager.getInstance().createSettings("JDBC Driver", driverPath, driverSettings, originalProperties);
      GoogleCalendarConnection connection = new GoogleCalendarConnection(settings);

      // configure and setUrl go to the object returned by unwrapProxy, cast to ConnectionSetup,
      // while the caller gets the connection object itself. If the unwrapped object is not a
      // ConnectionSetup, the ClassCastException is raised inside the try block and becomes an
      // SQLException.
      ConnectionSetup connectionSetup = (ConnectionSetup) DriverErrorHelper.unwrapProxy(connection);
      // configure receives the caller's normalised properties, not the merged driverSettings, so
      // values that came only from the URL are not in propertySet.
      connectionSetup.configure(this, propertySet);
      // Receives the URL exactly as passed in, with its original case and its prefix still
      // attached.
      connectionSetup.setUrl(url);

      return connection;
    } catch (Exception ex) {
      // Every exception from inside the try block, checked or unchecked, goes through this
      // conversion, so this block only ever throws SQLException to the caller.
      throw DriverErrorHelper.toSqlException(ex);
    }
  }

  /**
   * Both version methods return constants, so the version that DriverManager and tools show
   * changes only when these two literals are edited.
   */
  @Override
  public int getMajorVersion() {
    return 26;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  /**
   * Product-prefixed URLs are answered entirely from the registry through describeProperties.
   * Every other URL gets the fixed table below, in the order it is written. Each value comes from
   * the connection string if it names that property, otherwise from info under the lower-case
   * name, otherwise from a built-in default.
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    /* Start DriverPropertyInfo */
    if (info == null) {
      // Replacing a null info with an empty Properties means every lookup in the table falls back
      // to its default instead of failing.
      info = new Properties();
    }
    // Stays empty when the URL is exactly a base prefix, and the empty string is then passed to
    // resolvePath further down.
    String connectionString = "";

    if (url.toLowerCase().startsWith("jdbc:cdata:googlecalendar:") && url.length() > "jdbc:cdata:googlecalendar:".length()) {
      connectionString = url.substring("jdbc:cdata:googlecalendar:".length());
    } else if (url.toLowerCase().startsWith("jdbc:googlecalendar:") && url.length() > "jdbc:googlecalendar:".length()) {
      connectionString = url.substring("jdbc:googlecalendar:".length());
    } else {
      String urlLCase = url.toLowerCase();

      // Same prefix order as connect, starting at index 1. A match returns at once, so info and
      // the fixed table are never used for product-prefixed URLs.
      for (int z = 1; z < driverPrefixes.length; z++) {
        String productPrefix = driverPrefixes[z] + ":" + "jdbc:googlecalendar:";
        String productPrefixConfig = driverPrefixes[z] + ":" + "jdbc:cdata:googlecalendar:";

        if (urlLCase.startsWith(productPrefix)) {
          return describeProperties(ProductRegistry.lookup(driverPrefixes[z]));
        } else if (urlLCase.startsWith(productPrefixConfig)) {
          return describeProperties(ProductRegistry.lookup(driverPrefixes[z]));
        }
      }
    }

    Hashtable<String, String> cmdProps = new Hashtable<String, String>();

    if (url != null) {
      // Only the bare prefixes reach the parse, because product-prefixed URLs have already
      // returned. A parse failure is converted to SQLException, as it is in connect.
      if (url.toLowerCase().startsWith("jdbc:googlecalendar:") || url.toLowerCase().startsWith("jdbc:cdata:googlecalendar:")) {
        try {
          String driverPath = DriverErrorHelper.resolvePath(connectionString);
          cmdProps = ConfigParser.parse(driverPath);
        } catch (Exception ex) {
          throw DriverErrorHelper.toSqlException(ex);
        }
      }
    }

    // Maps each normalised name from the connection string to an entry that keeps the name as
    // written and the trimmed value.
    Hashtable<String, ProviderProperty> connectionProperties = new Hashtable<String, ProviderProperty>();

    // Values from the connection string are kept as the property value. Only the name,
    // description, required flag and choices are overwritten below. Keys are lower-cased and lose
    // their spaces, as the lookups below expect.
    for (Enumeration<String> e = cmdProps.keys(); e.hasMoreElements(); ) {
      String key = e.nextElement();
      String val = cmdProps.get(key).trim();

      // For example, "Initiate OAuth=GETANDREFRESH" in the string is stored under "initiateoauth"
      // with the name "Initiate OAuth" and the value "GETANDREFRESH". Unlike connect, underscores
      // are kept here, so "OAuth_Client_Id" stays "oauth_client_id" and never matches the
      // OAuthClientId block.
      connectionProperties.put(key.replace(" ", "").toLowerCase(), new ProviderProperty(key, val, false, null, null));
    }

    // The order in which properties are added to this list is the order of the returned array.
    List<ProviderProperty> propertyInfoList = new ArrayList<ProviderProperty>();

    // Scratch variables reused by every block below. Each block assigns all of them before using
    // them, so nothing carries over from the previous block.
    ProviderProperty property = null;
    String name = "";
    String value = "";
    String description = "";
    String[] choices = null;
    boolean required = false;
    String key = "";

    // authentication
    name = "AuthScheme";
    // info is read only under the lower-case name, and Properties lookups are case-sensitive, so
    // an entry stored as "AuthScheme" is not found and "OAuth" is reported. getProperty with a
    // default never returns null, so toString always has an object to work on.
    value = info.getProperty("authscheme", "OAuth").toString();
    description = "Specifies the authentication method used to connect to Google Calendar.";
    // Five names, so the length test below keeps them all as choices.
    choices = "OAuth,OAuthJWT,GCPInstanceAccount,AWSWorkloadIdentity,AzureWorkloadIdentity".split(",");
    required = false;
    key = name.toLowerCase();
    // A value from the connection string takes precedence over info. The existing entry keeps its
    // value and only its metadata is replaced, including the display name, so "authscheme=x" in
    // the string is reported under the name AuthScheme with the value x.
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      // Splitting "" on commas yields one empty string, and this length-1 test is what turns a
      // property with no choices into null. A list with a single choice would be dropped the same
      // way.
      property.choices = choices.length == 1 ? null : choices;
    } else {
      // A new entry is built only when the connection string lacks the key. Keys in the string
      // that match no block are never added, so they do not appear in the result at all.
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "EventsScope";
    // Defaults to "UNIQUE", with three choices kept.
    value = info.getProperty("eventsscope", "UNIQUE").toString();
    description = "Specifies the event types to expose in the Data Model.";
    choices = "UNIQUE,SINGLE,ALL".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ShowDeleted";
    // Reported without choices. The default is the lower-case string "false", while several later
    // flags default to "False"; each text is passed through exactly as written.
    value = info.getProperty("showdeleted", "false").toString();
    description = "Whether to include deleted events when listing events.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "SupportsAllDrives";
    // Same pattern as ShowDeleted: no choices, and "false" as the text reported when neither
    // source gives a value.
    value = info.getProperty("supportsalldrives", "false").toString();
    description = "Determines whether to retrieve items from shared Drives.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "InitiateOAuth";
    // Defaults to "OFF", and all three choices are reported.
    value = info.getProperty("initiateoauth", "OFF").toString();
    description = "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
    choices = "OFF,REFRESH,GETANDREFRESH".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthClientId";
    // An empty default yields the value "" rather than null in the DriverPropertyInfo built at the
    // end.
    value = info.getProperty("oauthclientid", "").toString();
    description = "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthClientSecret";
    // Like the client ID, reported with an empty default and no choices. An entry from the
    // connection string keeps its text as the reported value.
    value = info.getProperty("oauthclientsecret", "").toString();
    description = "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthAccessToken";
    value = info.getProperty("oauthaccesstoken", "").toString();
    description = "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
    choices = "".split(",");
    // OAuthAccessToken is the only property in this table flagged as required, and the flag is set
    // even on an entry taken from the connection string.
    required = true;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "DelegatedServiceAccounts";
    value = info.getProperty("delegatedserviceaccounts", "").toString();
    description = "Specifies a space-delimited list of service account emails for delegated requests.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "RequestingServiceAccount";
    value = info.getProperty("requestingserviceaccount", "").toString();
    description = "Specifies a service account email to make a delegated request.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthSettingsLocation";
    // The default is a path containing the %APPDATA% token. It is reported as literal text,
    // because nothing in this class expands it.
    value = info.getProperty("oauthsettingslocation", "%APPDATA%\\ExampleVendor\\GoogleCalendar Data Provider\\OAuthSettings.txt").toString();
    description = "Specifies the location of the settings file where OAuth values are saved.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "CallbackURL";
    value = info.getProperty("callbackurl", "").toString();
    description = "Identifies the URL users return to after authenticating to Google Calendar via OAuth (Custom OAuth applications only).";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Scope";
    // Reported as a single string; splitting the space-delimited scopes is not done here.
    value = info.getProperty("scope", "").toString();
    description = "Identifies the Google API access that your application is requesting. Scopes are space-delimited.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthVerifier";
    value = info.getProperty("oauthverifier", "").toString();
    description = "Specifies a verifier code returned from the OAuthAuthorizationURL . Used when authenticating to OAuth on a headless server, where a browser can't be launched. Requires both OAuthSettingsLocation and OAuthVerifier to be set.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthRefreshToken";
    value = info.getProperty("oauthrefreshtoken", "").toString();
    description = "Specifies the OAuth refresh token used to request a new access token after the original has expired.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthExpiresIn";
    value = info.getProperty("oauthexpiresin", "").toString();
    description = "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthTokenTimestamp";
    value = info.getProperty("oauthtokentimestamp", "").toString();
    description = "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthJWTCert";
    value = info.getProperty("oauthjwtcert", "").toString();
    description = "Supplies the name of the client certificate's JWT Certificate store.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthJWTCertType";
    // Defaults to "USER", and twenty store types are reported as choices.
    value = info.getProperty("oauthjwtcerttype", "USER").toString();
    description = "Identifies the type of key store containing the JWT Certificate.";
    choices = "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB,BCFKSFILE,BCFKSBLOB,GOOGLEJSON,GOOGLEJSONBLOB".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthJWTCertPassword";
    value = info.getProperty("oauthjwtcertpassword", "").toString();
    description = "Provides the password for the OAuth JWT certificate used to access a password-protected certificate store. If the certificate store does not require a password, leave this property blank.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthJWTCertSubject";
    // Defaults to the single character "*", which passes through as an ordinary string.
    value = info.getProperty("oauthjwtcertsubject", "*").toString();
    description = "Identifies the subject of the OAuth JWT certificate used to locate a matching certificate in the store. Supports partial matches and the wildcard '*' to select the first certificate.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthJWTIssuer";
    value = info.getProperty("oauthjwtissuer", "").toString();
    description = "The issuer of the Java Web Token.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "OAuthJWTSubject";
    value = info.getProperty("oauthjwtsubject", "").toString();
    description = "The user subject for which the application is requesting delegated access.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);

    // ssl
    name = "SSLServerCert";
    // Empty by default and reported without choices, like the other free-form entries.
    value = info.getProperty("sslservercert", "").toString();
    description = "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);

    // firewall
    name = "FirewallAutoDetect";
    // Defaults to the text "False"; its description is the placeholder text "TBD.".
    value = info.getProperty("firewallautodetect", "False").toString();
    description = "TBD.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "FirewallType";
    // Four choices, with "NONE" as the default.
    value = info.getProperty("firewalltype", "NONE").toString();
    description = "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
    choices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "FirewallServer";
    value = info.getProperty("firewallserver", "").toString();
    description = "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "FirewallPort";
    // The default port is the string "0". Nothing here parses it or checks its range.
    value = info.getProperty("firewallport", "0").toString();
    description = "Specifies the TCP port to be used for a proxy-based firewall.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "FirewallUser";
    value = info.getProperty("firewalluser", "").toString();
    description = "Identifies the user ID of the account authenticating to a proxy-based firewall.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "FirewallPassword";
    value = info.getProperty("firewallpassword", "").toString();
    description = "Specifies the password of the user account authenticating to a proxy-based firewall.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);

    // proxy
    name = "ProxyAutoDetect";
    value = info.getProperty("proxyautodetect", "False").toString();
    description = "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ProxyServer";
    // Empty by default, so the value reported for ProxyServer is "" unless one of the two sources
    // sets it.
    value = info.getProperty("proxyserver", "").toString();
    description = "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ProxyPort";
    // Defaults to the string "80", unparsed like every other value in this table.
    value = info.getProperty("proxyport", "80").toString();
    description = "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ProxyAuthScheme";
    // Five choices with "BASIC" as the default; an entry from the connection string keeps its own
    // value even when that value is not one of the choices.
    value = info.getProperty("proxyauthscheme", "BASIC").toString();
    description = "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
    choices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ProxyUser";
    value = info.getProperty("proxyuser", "").toString();
    description = "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ProxyPassword";
    value = info.getProperty("proxypassword", "").toString();
    description = "Specifies the password of the user specified in the ProxyUser connection property.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ProxySSLType";
    // Four choices, defaulting to "AUTO".
    value = info.getProperty("proxyssltype", "AUTO").toString();
    description = "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
    choices = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ProxyExceptions";
    value = info.getProperty("proxyexceptions", "").toString();
    description = "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);

    // logging
    name = "Logfile";
    value = info.getProperty("logfile", "").toString();
    description = "Specifies the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Verbosity";
    // Defaults to "1". The range of 1 to 5 given in the description is not enforced here, and any
    // text given is reported as is.
    value = info.getProperty("verbosity", "1").toString();
    description = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "LogModules";
    value = info.getProperty("logmodules", "").toString();
    description = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "MaxLogFileSize";
    // The default "100MB" is a plain string; no size parsing happens in this class.
    value = info.getProperty("maxlogfilesize", "100MB").toString();
    description = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "MaxLogFileCount";
    // Reported as the string "-1" when neither source gives a value.
    value = info.getProperty("maxlogfilecount", "-1").toString();
    description = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);

    // schema
    name = "Location";
    // Like OAuthSettingsLocation, the default is a literal %APPDATA% path string that is reported
    // without being expanded.
    value = info.getProperty("location", "%APPDATA%\\ExampleVendor\\GoogleCalendar Data Provider\\Schema").toString();
    description = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "BrowsableSchemas";
    value = info.getProperty("browsableschemas", "").toString();
    description = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Tables";
    value = info.getProperty("tables", "").toString();
    description = "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Views";
    value = info.getProperty("views", "").toString();
    description = "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);

    // caching
    name = "AutoCache";
    value = info.getProperty("autocache", "False").toString();
    description = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "CacheDriver";
    value = info.getProperty("cachedriver", "").toString();
    description = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "CacheConnection";
    value = info.getProperty("cacheconnection", "").toString();
    description = "Specifies the connection string for the specified cache database.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "CacheLocation";
    // Another unexpanded %APPDATA% default; only the directory part is given, without a file name.
    value = info.getProperty("cachelocation", "%APPDATA%\\ExampleVendor\\GoogleCalendar Data Provider").toString();
    description = "Specifies the path to the cache when caching to a file.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "CacheTolerance";
    // Defaults to the string "600".
    value = info.getProperty("cachetolerance", "600").toString();
    description = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Offline";
    value = info.getProperty("offline", "False").toString();
    description = "Gets the data from the specified cache database instead of live Google Calendar data.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "CacheMetadata";
    value = info.getProperty("cachemetadata", "False").toString();
    description = "Determines whether the provider caches table metadata to a file-based cache database.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);

    // misc
    name = "AWSWorkloadIdentityConfig";
    value = info.getProperty("awsworkloadidentityconfig", "").toString();
    description = "Configuration properties to provide when using Workload Identity Federation via AWS.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "AzureWorkloadIdentityConfig";
    value = info.getProperty("azureworkloadidentityconfig", "").toString();
    description = "Configuration properties to provide when using Workload Identity Federation via Azure.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "BatchSize";
    // Defaults to the string "0".
    value = info.getProperty("batchsize", "0").toString();
    description = "Specifies the maximum number of rows included in each batch submitted during batch operations.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ConnectionLifeTime";
    value = info.getProperty("connectionlifetime", "0").toString();
    description = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "ConnectOnOpen";
    value = info.getProperty("connectonopen", "False").toString();
    description = "Specifies whether the provider establishes a connection to Google Calendar immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "MaxRows";
    // Defaults to the string "-1", with no interpretation applied here.
    value = info.getProperty("maxrows", "-1").toString();
    description = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Other";
    value = info.getProperty("other", "").toString();
    description = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "PoolIdleTimeout";
    // The pool settings in this and the next three blocks default to "60", "100", "1" and "60"
    // respectively, each as plain text.
    value = info.getProperty("poolidletimeout", "60").toString();
    description = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "PoolMaxSize";
    value = info.getProperty("poolmaxsize", "100").toString();
    description = "Specifies the maximum number of connections allowed in the connection pool.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "PoolMinSize";
    value = info.getProperty("poolminsize", "1").toString();
    description = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "PoolWaitTime";
    value = info.getProperty("poolwaittime", "60").toString();
    description = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "PseudoColumns";
    value = info.getProperty("pseudocolumns", "").toString();
    description = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Readonly";
    value = info.getProperty("readonly", "false").toString();
    description = "Toggles read-only access to Google Calendar from the provider.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "RTK";
    // Only info and the connection string are consulted here. The static runtimeKey that connect
    // applies is ignored, so this value can be empty even when runtimeKey is set.
    value = info.getProperty("rtk", "").toString();
    description = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "Timeout";
    // Defaults to the string "60".
    value = info.getProperty("timeout", "60").toString();
    description = "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "UseConnectionPooling";
    value = info.getProperty("useconnectionpooling", "False").toString();
    description = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "UserDefinedViews";
    value = info.getProperty("userdefinedviews", "").toString();
    description = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "UseSimpleNames";
    value = info.getProperty("usesimplenames", "False").toString();
    description = "Specifies whether or not simple names should be used for tables and columns.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "WorkloadPoolId";
    value = info.getProperty("workloadpoolid", "").toString();
    description = "The ID of your Workload Identity Federation pool.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "WorkloadProjectId";
    value = info.getProperty("workloadprojectid", "").toString();
    description = "The ID of the Google Cloud project that hosts your Workload Identity Federation pool.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    propertyInfoList.add(property);
    name = "WorkloadProviderId";
    value = info.getProperty("workloadproviderid", "").toString();
    description = "The ID of your Workload Identity Federation pool provider.";
    choices = "".split(",");
    required = false;
    key = name.toLowerCase();
    if(connectionProperties.containsKey(key)) {
      property = (ProviderProperty)connectionProperties.get(key);
      property.description = description;
      property.name = name;
      property.required = required;
      property.choices = choices.length == 1 ? null : choices;
    } else {
      property = new ProviderProperty(name, value, required, description, choices.length == 1 ? null : choices);
    }
    // Last entry in the fixed table, so WorkloadProviderId is the final element of the returned
    // array.
    propertyInfoList.add(property);

    /* End DriverPropertyInfo */

    List<DriverPropertyInfo> driverInfoList = new ArrayList<DriverPropertyInfo>();
    // Each collected entry is copied into a new DriverPropertyInfo in list order, so later changes
    // to the ProviderProperty objects do not reach the returned array.
    for (int i = 0; i < propertyInfoList.size(); i++) {
      ProviderProperty prop = propertyInfoList.get(i);
      name = prop.name;
      // "user" and "password" are reported with a trailing space
      if (name.equalsIgnoreCase("user")) {
        name = name + " ";
      } else if (name.equalsIgnoreCase("password")) {
        name = name + " ";
      }
      driverInfoList.add(createPropertyInfo(name, prop.value, prop.required, prop.description, prop.choices));
    }
    // Passing a zero-length array lets toArray allocate one of the right size; describeProperties
    // passes an array of the right size instead, which gives the same result.
    return driverInfoList.toArray(new DriverPropertyInfo[0]);
  }

  /**
   * Reports a product definition's own table: one DriverPropertyInfo per entry, with field 0 as
   * the name, 3 as the value, 4 as a comma list of choices, 5 as the description and 6 as the
   * required flag. Neither info nor the connection string is applied to these values.
   */
  private DriverPropertyInfo[] describeProperties(ProductDefinition productNfo) {
    List<DriverPropertyInfo> driverInfoList = new ArrayList<DriverPropertyInfo>();
    while (productNfo.hasNext()) {
      String name = productNfo.field(0);
      String value = productNfo.field(3);
      String choicesString = productNfo.field(4);
      boolean required = false;
      // Only the text "true", in any letter case, sets required. Anything else, including an empty
      // field, leaves it false.
      if (productNfo.field(6).equalsIgnoreCase("true")) {
        required = true;
      }
      String description = productNfo.field(5);

      String[] choices = null;
      // Choices are split only when a comma is present, so "A,B" gives two choices while "A" or ""
      // gives null. This matches the length-1 rule used in getPropertyInfo, reached by a different
      // test.
      if (choicesString.indexOf(",") > -1) {
        choices = choicesString.split(",");
      }
      driverInfoList.add(createPropertyInfo(name, value, required, description, choices));
    }
    return driverInfoList.toArray(new DriverPropertyInfo[driverInfoList.size()]);
  }

  /**
   * Copies one value from props into table under the same key, choosing by kind. CustomizedLog is
   * copied only when present, never receives the default, and is stored as the original object.
   * Any other InputStream is also stored as the object, because converting it would only yield its
   * identity string. Any other present value is stored as its toString. An absent value gets def,
   * and a null def writes nothing, leaving any earlier entry untouched.
   */
  private static void copyProperty(Hashtable table, String propName, Properties props, String key, String def) {
    Object value = props.get(key);

    // key arrives lower-cased from connect, so "customizedlog" matches this case-insensitive test.
    if (SettingsUtil.equalsIgnoreCase("CustomizedLog", key)) {
      if (props.containsKey(key)) {
        table.put(key, value);
      }
    } else if (value instanceof InputStream) {
      table.put(key, value);
    } else if (props.containsKey(key)) {
      table.put(key, value.toString());
    } else if (def != null) {
      // For example, a definition default of "60" for a timeout the caller omitted is stored as
      // "60".
      table.put(key, def);
    }
  }

  /**
   * Used only for product-prefixed URLs in connect. Like copyProperty, it keeps InputStream values
   * unchanged and converts all other values to strings, but it has no default and no CustomizedLog
   * case.
   */
  private static void putValue(Hashtable table, String key, Object value) {
    if (value instanceof InputStream) {
      table.put(key, value);
    } else {
      // The value comes from propertySet.get on a key that was just stored, and Properties cannot
      // hold null values, so toString here always has an object to call.
      table.put(key, value.toString());
    }
  }

  /**
   * Passes null to the DriverPropertyInfo constructor and sets the value afterwards, so a null
   * value stays null instead of becoming a string. The choices array is stored by reference, not
   * copied.
   */
  private DriverPropertyInfo createPropertyInfo(String name, String value, boolean required, String description, String[] choices) {
    DriverPropertyInfo dpi = new DriverPropertyInfo(name, null);
    dpi.value = (value != null) ? value.toString() : null;
    dpi.required = required;
    dpi.description = description;
    dpi.choices = choices;
    return dpi;
  }

  /**
   * Reports that the driver is not JDBC compliant, so tools that check this flag cannot assume
   * full JDBC conformance.
   */
  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  /**
   * Always throws, so callers asking for a java.util.logging parent logger must handle
   * SQLFeatureNotSupportedException.
   */
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * Mutable holder for one reported property. getPropertyInfo overwrites name, description,
   * required and choices in place on entries parsed from the connection string, keeping their
   * value, and then copies every entry into a DriverPropertyInfo. As a non-static inner class,
   * each instance keeps a reference to the enclosing driver, although it uses nothing from it.
   */
  class ProviderProperty {
      public String name;
      public String value;
      public boolean required;
      public String description;
      public String[] choices;
      /**
       * Stores its arguments unchanged. Null description and choices are accepted, which is how
       * entries from the connection string start out until a matching block fills them in.
       */
      public ProviderProperty(String name, String value, boolean required, String description, String[] choices) {
          this.name = name;
          this.value = value;
          this.required = required;
          this.description = description;
          this.choices = choices;
      }
  }
}
