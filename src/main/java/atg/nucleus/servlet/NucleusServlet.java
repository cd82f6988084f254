/*
 * Boots and serves a shared Nucleus component container inside a servlet container. init tries to
 * load a sentinel class through the context class loader to decide which start path runs. In the
 * bundled-EAR path, initBigEarNucleus reads dynamo.env from a bootstrap webapp, builds an
 * AppLauncher, prepares a data directory, runs module initializers, installs a transaction
 * manager, assembles a config path and starts Nucleus. The other path, initSystemNucleus, resolves
 * {name} placeholders and launches through DynamoServerLauncher, or spawns a webapp-local Nucleus.
 * Servlets share one global Nucleus whose reference count is guarded by the static
 * NUCLEUS_INIT_LOCK; destroy decrements it and stops the Nucleus at zero.
 */
package atg.nucleus.servlet;

import atg.applauncher.AppLauncher;
import atg.applauncher.AppLauncherException;
import atg.applauncher.AppModuleInterface;
import atg.applauncher.AppModuleManager;
import atg.applauncher.AppUtils;
import atg.applauncher.MultiInstallLocalAppModuleManager;
import atg.applauncher.dynamo.DynamoServerLauncher;
import atg.applauncher.initializer.Initializer;
import atg.core.exception.BadValueException;
import atg.core.util.Debug;
import atg.dtm.StaticTransactionManagerWrapper;
import atg.install.WebSphereAppUtils;
import atg.nucleus.ConfigurationFileSystems;
import atg.nucleus.DynamoEnv;
import atg.nucleus.LicenseFailureException;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.nucleus.registry.NucleusRegistry;
import atg.service.webappregistry.ServletContextWebAppRegistry;
import atg.servlet.ServletUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

/**
 * <p>
 * The Dynamo Server
 *
 */
public class NucleusServlet extends HttpServlet
{
  /**
   * Class version string
   */
  public static String CLASS_VERSION = 
    "$Id: //product/DAS/version/7.1/Java/atg/nucleus/servlet/NucleusServlet.java#3 $$Change: 344340 $";
  
  //-------------------------------------
  // Constants
  //-------------------------------------
  public static String WEBLOGIC_SERVER_INFO = "WebLogic";
  /**
   * Server-info prefixes that getAppServerModule compares with startsWith to pick an extra
   * app-server module for the module list.
   */
  public static String WEBSPHERE_SERVER_INFO = "IBM WebSphere";
  public static String APACHE_TOMCAT_SERVER_INFO = "Apache";
  /**
   * Unlike the prefixes above, this one is searched with indexOf anywhere in the lowercased server
   * info, and a match selects the JBoss transaction manager lookup in initBigEarNucleus.
   */
  public static String JBOSS_WEB_CONTAINER_SERVER_INFO = "tomcat";
  
  /**
   * Context path looked up with ServletContext.getContext when this webapp has no dynamo.env file
   * and the parameter named by BOOTSTRAP_WAR_CONTEXT_NAME_PARAM is absent.
   */
  public static final String DEFAULT_BOOTSTRAP_WAR_CONTEXT_NAME = "/dyn";
  public static final String BOOTSTRAP_WAR_CONTEXT_NAME_PARAM = "atg.dafear.bootstrapContextName";
  
  //-------------------------------------
  // Message strings
  //-------------------------------------
  public static final String MSG_SYSTEM_PROPERTY_DEFINED = 
    NucleusServletResourceBundle.getString("NucleusServlet.7")
    + NucleusServletResourceBundle.getString("NucleusServlet.8")
    + NucleusServletResourceBundle.getString("NucleusServlet.9")
    + NucleusServletResourceBundle.getString("NucleusServlet.10")
    + NucleusServletResourceBundle.getString("NucleusServlet.11");
  /**
   * Like the other message constants, this is built once at class initialization by joining
   * consecutive bundle strings. MSG_SYSTEM_PROPERTY_DEFINED above is used as a MessageFormat
   * pattern whose single argument is a system property name.
   */
  public static final String MSG_BOOTSTRAP_NOT_STARTED_FIRST = 
    NucleusServletResourceBundle.getString("NucleusServlet.12")
    + NucleusServletResourceBundle.getString("NucleusServlet.13")
    + NucleusServletResourceBundle.getString("NucleusServlet.14")
    + NucleusServletResourceBundle.getString("NucleusServlet.15")
    + NucleusServletResourceBundle.getString("NucleusServlet.16")
    + NucleusServletResourceBundle.getString("NucleusServlet.17")
    + NucleusServletResourceBundle.getString("NucleusServlet.18")
    + NucleusServletResourceBundle.getString("NucleusServlet.19")
    + NucleusServletResourceBundle.getString("NucleusServlet.20")
    + NucleusServletResourceBundle.getString("NucleusServlet.21")
    + NucleusServletResourceBundle.getString("NucleusServlet.22");
  public static final String MSG_TRYING_FOR_CONTEXT =
    NucleusServletResourceBundle.getString("NucleusServlet.23");
  public static final String MSG_CONTEXT_PARAM_NOT_SPECIFIED = 
    NucleusServletResourceBundle.getString("NucleusServlet.24")
    + NucleusServletResourceBundle.getString("NucleusServlet.25") 
    + NucleusServletResourceBundle.getString("NucleusServlet.26");
  /**
   * Becomes the ServletException message when the bootstrap webapp cannot be obtained by its
   * context path.
   */
  public static final String MSG_NO_SERVLET_CONTEXT =
    NucleusServletResourceBundle.getString("NucleusServlet.27")
    + NucleusServletResourceBundle.getString("NucleusServlet.28");
  public static final String MSG_SUCCEEDED =
    NucleusServletResourceBundle.getString("NucleusServlet.29");
  
  //---------------------------------------------------------------------------
  // PROPERTIES
  //---------------------------------------------------------------------------

  //-------------------------------------
  // property: SystemNucleus
  // The system Nucleus is the top level Nucleus that is shared
  // by all webapps running on the same server.
  protected Nucleus mSystemNucleus;

  //-------------------------------------
  // property: LocalNucleus
  // The local Nucleus is the Nucleus associated with this webapp. 
  protected Nucleus mLocalNucleus;

  //-------------------------------------
  // The servlet context for this servlet
  protected ServletContext mServletContext;

   /**
    * Return the servlet context
    */
  public ServletContext getServletContext() {
    // Overrides the inherited accessor and returns the context stored in init, so it is null until
    // init has run.
    return mServletContext;
  }

  //-------------------------------------
  // property: ConfigPath

  protected String mConfigPath = "{atg.dynamo.configpath}";

  /**
   * Common paths to configuration files.
   **/
  public void setConfigPath(String pConfigPath) { mConfigPath = pConfigPath; }
  /**
   * Returns the raw value, which may still hold {name} placeholders; initSystemNucleus resolves
   * them through replaceVariables before use.
   */
  public String getConfigPath() { return mConfigPath; }

  //-------------------------------------
  // property: Directory

  /**
   * Dynamo's root directory
   **/
  protected String mDirectory = "{atg.dynamo.server.home}";

  /**
   * The default {atg.dynamo.server.home} placeholder is resolved by replaceVariables before the
   * value is passed as the -prefix argument or to spawnNucleus.
   */
  public void setDirectory(String pDirectory)
  {
    mDirectory = pDirectory;
  }

  public String getDirectory()
  {
    return mDirectory;
  }

  //-------------------------------------
  // property: Modules
  public static final String WEBAPP_MODULES = "atg.webapp.modules";
  /** Used when launching from the DafEar.Admin package */
  public static final String BIG_EAR_DYNAMO_ENV_PATH = "/WEB-INF/ATG-INF/dynamo.env";
  /**
   * Relative path with no leading slash, resolved by getConfigpathRoot first through getResource
   * and then through getRealPath.
   */
  public static final String BIG_EAR_CONFIG_ROOT_PATH = "WEB-INF/ATG-INF/config";
  /**
   * Servlet-context attribute name under which the Nucleus path of the start-request servlet is
   * published.
   */
  public static final String START_REQUEST_SERVLET_NAME = "atg.servlet.startRequestServletName";
 
  /** List of required module names */
  protected String mModules = "{atg.dynamo.modules}";

  /**
   * The value may hold placeholders; initSystemNucleus trims the resolved string and passes it as
   * the first DynamoServerLauncher argument.
   */
  public void setModules(String pModules)
  {
    mModules = pModules;
  }

  public String getModules()
  {
    return mModules;
  }

  //-------------------------------------
  // property: StartRequestServletPath
  String mStartRequestServletPath =
    "/atg/dynamo/servlet/dafpipeline/DynamoHandler";

  /**
   * The Nucleus path to a servlet to be executed when a start request 
   * is received.
   **/
  public void setStartRequestServletPath(String pStartRequestServletPath)
  { 
    // Resolved against the current Nucleus in initContextAttributes; a null path skips publishing
    // the start-request servlet attributes.
    mStartRequestServletPath = pStartRequestServletPath;
  }

  public String getStartRequestServletPath() { 
    return mStartRequestServletPath;
  }
  
  //-------------------------------------
  // property: EnableComponentBrowser
  boolean mEnableComponentBrowser = true;

  /** Set to false to prevent servlet requests from accessing the Nucleus tree. */
  public void setEnableComponentBrowser(boolean pEnableComponentBrowser) {
    // Read on every request in service; when false, requests get a fixed HTML page and never reach
    // the Nucleus.
    mEnableComponentBrowser = pEnableComponentBrowser;
  }
  
  public boolean getEnableComponentBrowser() { return mEnableComponentBrowser; }

  //-------------------------------------
  // property: DebugMode
  /** Set to get debugging output */
  boolean mDebugMode = false;
  
  /**
   * Enables the extra stdout and context-log output in init and service, including the per-request
   * path details.
   */
  public void setDebugMode(boolean pDebugMode) {
    mDebugMode = pDebugMode;
  }
  
  public boolean getDebugMode() { return mDebugMode; }

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  
  //-------------------------------------
  // method: init
  //-------------------------------------
  public void init( ServletConfig pConfig ) throws ServletException {
    // bIsBigEar becomes true only when the sentinel class loads. loadClass either returns a class
    // or throws ClassNotFoundException, so the catch is what selects the non-EAR path.
    boolean bIsBigEar = false;
    try
    {
      Class sentinelClass = 
        Thread.currentThread().getContextClassLoader().loadClass(
          "atg.dafear.DafEarSentinelClass");
      if (sentinelClass != null)
        bIsBigEar = true;
    }
    catch (ClassNotFoundException cnfex)
    {
      bIsBigEar = false;
    }
    
    // This check runs before either init path calls ServletUtil.setInitProperties.
    if (mDebugMode) {
      System.out.println("NucleusServlet.init, bIsBigEar = "+bIsBigEar);
    }
    
    //Don't start if there was a problem reading the license file
    LicenseFailureException licensefailure = Nucleus.getLicenseFailureException();
    // A license failure recorded by Nucleus ends init before any context state is stored or
    // registered.
    if (licensefailure != null) {
      throw new ServletException(licensefailure.getMessage());
    }
    // The context must be stored first, because getServletContext returns this field and both
    // registration and the init paths use it.
    mServletContext = pConfig.getServletContext();
    ServletContextWebAppRegistry.register(getServletContext());

    // Print a starting message
    String serverInfo = pConfig.getServletContext().getServerInfo();

    // sPrintedStartMessage is static, so the start message is logged once per loaded class rather
    // than once per servlet instance.
    if (!sPrintedStartMessage)
      pConfig.getServletContext().log( NucleusServletResourceBundle.getString("NucleusServlet.46") +
                                        serverInfo );
    sPrintedStartMessage = true;
    try
    {
      // The bundled-EAR path takes its settings from dynamo.env; the other path uses this
      // servlet's properties and DynamoServerLauncher.
      if (bIsBigEar)
      {
        initBigEarNucleus( pConfig );
      }
      else
        initSystemNucleus( pConfig );

      
    }
    catch (Throwable pThrowable)
    {
      // Any Throwable from either path, including a ServletException, is printed here rather than
      // propagated. If mSystemNucleus stayed null, service later answers with the no-Nucleus page.
      pThrowable.printStackTrace();
    }
    
  }

   /**
     * This method receives incoming HTTP requests.
     *
     * @param pRequest contains the HTTP request
     * @param pResponse should be used to write back the response
     *
     * @exception ServletException if any other error occurred while
     * processing the request
     * @exception IOException if an I/O error occurred while processing the
     * request
     */
  public void service( HttpServletRequest pRequest,
                       HttpServletResponse pResponse )
    throws ServletException, IOException
  {
    try {
      // Logs each part of the request path in debug mode; parts the request lacks print as null.
      if (mDebugMode) {
          getServletContext().log("nucleus service.  serverName=" +
                    pRequest.getServerName() + " serverPort=" +
                       pRequest.getServerPort() + " " +
                        "contextPath=" + pRequest.getContextPath() + " " +
                    "servletPath=" + pRequest.getServletPath() + " " +
                    "pathInfo=" + pRequest.getPathInfo() + " " +
                        "pathTranslated=" + pRequest.getPathTranslated() + " " +
                        "queryString=" + pRequest.getQueryString() );
      }  
      
      // If either we don't have a nucleus or it
      // doesn't allow the browser through the servlet interface, return HTML to that effect.
      if ( mSystemNucleus == null )
      {
        // No Nucleus is held, so a fixed HTML page with a bundle message is written and the
        // response keeps its default status.
        ServletOutputStream out = pResponse.getOutputStream();
        out.println( "<html>" );
        out.println( "<body>" );
        out.println( NucleusServletResourceBundle.getString("NucleusServlet.57") );
        out.println( "</body>" );
        out.println( "</html>" );
      }
      else if (getEnableComponentBrowser()) {
        // All request handling, component browsing included, goes to the system Nucleus and never
        // to a local one.
        mSystemNucleus.service(pRequest, pResponse);
      } else {
        ServletOutputStream out = pResponse.getOutputStream();
        out.println( "<html>" );
        out.println( "<body>" );
        out.println( NucleusServletResourceBundle.getString("NucleusServlet.62") );
        out.println( "</body>" );
        out.println( "</html>" );
      }
    } catch (RuntimeException exc) {
      // Runtime exceptions are logged only in debug mode and then rethrown unchanged, so the
      // container still handles them.
      if (mDebugMode){
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.65") + exc);
        exc.printStackTrace();
      }
        throw exc;
    }
  }
   
  /**
   * Runs each class named in a module's ATG-Nucleus-Initializer attribute, following the
   * launcher's module order and then list order within each module. Each class is loaded through
   * the context class loader, built with its no-arg constructor, and its public no-arg initialize
   * method is invoked reflectively. Modules without the attribute are skipped. The first failure
   * logs and throws a ServletException naming the class and the module, so the remaining
   * initializers do not run.
   */
  public void invokeInitializer( ServletConfig pConfig, AppLauncher pLauncher ) throws ServletException{
    List modules       = pLauncher.getModules();
    Iterator moduleIter = modules.iterator(); 

    while ( moduleIter.hasNext() ) {
      AppModuleInterface module = (AppModuleInterface)moduleIter.next();
      List initializers  = module.getListAttribute( "ATG-Nucleus-Initializer" );
     
      if ( initializers != null ) {
        Iterator initializerIter = initializers.iterator();
 
        while ( initializerIter.hasNext() ) {
          // Entries are cast to String, so the attribute must hold class names.
          String className       = (String)initializerIter.next();
          Initializer init   = null;
          
          try { 
              Class initClass = Thread.currentThread().getContextClassLoader().loadClass(className);
              // The new instance is cast to Initializer, so a class that does not implement it
              // raises ClassCastException, which none of the catches below handle.
              if (initClass != null)
                  init = (Initializer)initClass.newInstance();

            // initialize is looked up by name on the loaded class; passing null for the parameter
            // types and the arguments means an empty list.
            if ( init != null )
              initClass.getMethod( "initialize" , null ).invoke( init , null);
          }
          catch (ClassNotFoundException e) {
            pConfig.getServletContext().log("NucleusServlet: " + e);
            throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.68") + className + 
                                                                                            NucleusServletResourceBundle.getString("NucleusServlet.69") + module.getName() ); 
            

          }
          catch (InstantiationException e) {
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.70") + e);
            throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.71") + className + 
                                                                                        NucleusServletResourceBundle.getString("NucleusServlet.72")  + module.getName());
          }
          catch (IllegalAccessException e) {
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.73") + e);
            throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.74") + className + 
                                                                                            NucleusServletResourceBundle.getString("NucleusServlet.75") + module.getName());
          }
          catch (NoSuchMethodException e) {
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.76") + e);
            throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.77") + className +
                                                                                            NucleusServletResourceBundle.getString("NucleusServlet.78") + module.getName());
          }
          catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown inside initialize itself, and
            // only the wrapper's text is logged.
            pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.79") + e);
            throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.80") + className +
                                                                                            NucleusServletResourceBundle.getString("NucleusServlet.81") + module.getName());
          }
        }
      } 
    }
     
  }
 
  /**
   * Prefixes every entry of a parsed config path with a root directory and rejoins the entries
   * with the platform path separator. For example, if parseConfigPath yields config and
   * localconfig and the root is /opt/x, the result on a ':' system is
   * /opt/x/config:/opt/x/localconfig. Entries are prefixed whatever their form.
   */
  public String absoluteConfigpath(String pConfigRoot, String pConfig)
  {
      String[] paths = ConfigurationFileSystems.parseConfigPath(pConfig);
      StringBuffer sb = new StringBuffer(20 * paths.length);

      // A separator is added once here so every entry joins cleanly; a root that already ends with
      // one is used as is.
      if (! pConfigRoot.endsWith(File.separator)) 
              pConfigRoot = pConfigRoot + File.separator;
      
      for(int i=0; i<paths.length; i++) {
          sb.append(pConfigRoot + paths[i]);
          
          // The separator goes only between entries, so there is no trailing separator; an empty
          // array gives an empty string.
          if(i < paths.length-1)
            sb.append(File.pathSeparatorChar);
      }
     
      
      return sb.toString();
  }

  /**
   * Finds the directory for WEB-INF/ATG-INF/config in the given webapp. The file part of the
   * resource URL is tried first and accepted only if it exists on disk; the context's real path is
   * tried next, with the same existence check. When neither exists, it logs and returns null.
   */
  public String getConfigpathRoot(ServletContext pServletContext)
  {  
    URL url;
    String result = null;
    try 
    {
      url = 
            pServletContext.getResource(BIG_EAR_CONFIG_ROOT_PATH);
       
      // URL.getFile returns the raw, undecoded path with any query, so the File existence check
      // decides whether it is usable.
      if ( url != null)
        result = url.getFile();
      
      if (result != null)
      {
        File f = new File(result);
         
        if (f.exists())
          return result;
      }
      
      String path = pServletContext.getRealPath(BIG_EAR_CONFIG_ROOT_PATH);
      if ( path != null )
      {
        File fReal = new File(path);
        if (fReal.exists())
          return path;
      }
      pServletContext.log(NucleusServletResourceBundle.getString("NucleusServlet.82"));
      return null;
    } 
    catch (MalformedURLException e) 
    {
      // When getResource throws, result has not been assigned yet, so null is returned after
      // logging.
      pServletContext.log(e, NucleusServletResourceBundle.getString("NucleusServlet.83"));
      return result;
    }
   }
  
  /**
   * Non-EAR start path. It applies init properties, prepares system properties if no global
   * Nucleus exists, and resolves placeholders in configPath, directory and modules. It then adopts
   * the global Nucleus or launches one with DynamoServerLauncher.main. Once a Nucleus is held,
   * context attributes are published and the shared reference count rises; a local Nucleus is then
   * spawned if the webapp names modules. Every path returns false.
   */
  protected boolean initSystemNucleus(ServletConfig pConfig) 
    throws ServletException
  {
    try {
      // Runs before the property getters below are read; a BadValueException from it ends init
      // with a ServletException.
      ServletUtil.setInitProperties(this, pConfig, null);
    } catch (BadValueException e) {
      pConfig.getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.84") + e);
      throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.85"));
    }
    
    // Set up the system properties the first time, before any Nucleus exists.
    if ( Nucleus.getGlobalNucleus() == null )
    {
      // System properties are prepared only while no global Nucleus exists, so only the first
      // servlet to start does this work.
      DynamoEnv.setSetSystemProperties( true );
        
      updateSystemProperties(pConfig);
    }
   
    // Placeholders resolve from DynamoEnv properties first and then from context attributes. For
    // example, {atg.dynamo.configpath} becomes that DynamoEnv property's value when it is set.
    String configPath = replaceVariables(pConfig, getConfigPath());
    configPath = configPath.trim();
        
    String directory = replaceVariables( pConfig, getDirectory() );
    String modules = replaceVariables(pConfig, getModules());
    modules = modules.trim();

    // We do not want to retrieve the Nucleus from the registry every time the servlet 
    // is initialized.  It only needs to be done once. 
    if (mSystemNucleus == null)
    {
      // Note that a nucleus could have been started from somewhere 
      // else.  In that case, this nucleus is used but still
      // has its reference count increased.
      if ( Nucleus.getGlobalNucleus() != null ) {
        // A Nucleus already running in this JVM is adopted rather than launched again, and it
        // still receives this servlet's reference count below.
        mSystemNucleus = Nucleus.getGlobalNucleus();
      }
      else {
        // Initialize the websphere transaction manager now so it can be
        // used by all webapps.
       initWebsphereTransactionManager(pConfig); 
       if ( getConfigPath() == null )
         throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.86"));

        // Logs the resolved modules, config path and prefix directory before launching.
        getServletContext().log( NucleusServletResourceBundle.getString("NucleusServlet.87") +
                                 modules+ " configpath='" +
                                 configPath + NucleusServletResourceBundle.getString("NucleusServlet.89") +
                                 NucleusServletResourceBundle.getString("NucleusServlet.90") +
                                 directory + NucleusServletResourceBundle.getString("NucleusServlet.91"));
        
        // For example, modules A:B, configpath /x/config and directory /opt/home produce the
        // argument array A:B, /x/config, -prefix, /opt/home.
        String[] args = new String[4];
        args[0] = modules;
        args[1] = configPath;
        args[2] = "-prefix";
        args[3] = directory;
        DynamoServerLauncher.main( args );
        
        // The started Nucleus is read back from the global slot. If that slot is still null, only
        // a log line results and mSystemNucleus stays null, so no count is taken.
        mSystemNucleus = Nucleus.getGlobalNucleus();
        if ( mSystemNucleus == null )
          getServletContext().log( NucleusServletResourceBundle.getString("NucleusServlet.93") );
        else
          mSystemNucleus.init(pConfig);
      }
     
      if (mSystemNucleus != null)
      {
        // mLocalNucleus is set only by initLocalNucleus, which requires a system Nucleus, so here
        // the system Nucleus is published; initLocalNucleus later republishes with the local one
        // if it creates it.
        Nucleus currentNucleus = (mLocalNucleus == null ? mSystemNucleus : mLocalNucleus);
        initContextAttributes(currentNucleus, pConfig);
        // The count is shared by every servlet holding the global Nucleus. The static lock orders
        // this increment with the decrements in destroy.
        synchronized (NUCLEUS_INIT_LOCK)
        {
          // Increase the reference count since this nucleus is being used by one more servlet
          mSystemNucleus.setReferenceCount(mSystemNucleus.getReferenceCount() + 1);
        } // synchronized
      } // mSystemNucleus != null

    } // mSystemNucleus == null

    // Runs on every call, even when a Nucleus was already held; it returns at once if no system
    // Nucleus was obtained.
    initLocalNucleus(pConfig);
    return false;

  }

  /**
   * Initialize the BigEar top level nucleus (the nucleus that is shared
   * across multiple webapps).
   **/
  protected boolean initBigEarNucleus(ServletConfig pConfig) 
    throws ServletException
  {
    // Init properties are applied, the start-request path is published and the handler and naming
    // packages are registered before any Nucleus exists. The later second registration finds both
    // packages already present and changes nothing, and the second factory attempt is caught.
    try 
    {
        ServletUtil.setInitProperties(this, pConfig, null);
        getServletContext().setAttribute(START_REQUEST_SERVLET_NAME, 
                getStartRequestServletPath());
        addNamingFactoriesAndProtocolHandlers();
    } 
    catch (BadValueException e) 
    {
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.94") + e);
        throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.95"));
    }
    
   
    if (mSystemNucleus == null)
    {
      // Note that a nucleus could have been started from somewhere 
      // else.  In that case, this nucleus is used but still
      // has its reference count increased.
      if ( Nucleus.getGlobalNucleus() != null ) 
      {
        mSystemNucleus = Nucleus.getGlobalNucleus();
      } 
      else 
      {
            // These three system properties are only reported as being defined; nothing here reads
            // their values or clears them.
            if ( System.getProperty("atg.dynamo.home") != null )
            {
                System.out.println( MessageFormat.format (MSG_SYSTEM_PROPERTY_DEFINED,  
                   new String[] { "atg.dynamo.home" }) );
            }
         
            if ( System.getProperty("atg.dynamo.server.home") != null )
            {
                System.out.println( MessageFormat.format (MSG_SYSTEM_PROPERTY_DEFINED,  
                   new String[] { "atg.dynamo.server.home" }) ); 
            }

            if ( System.getProperty("atg.dynamo.modules") != null )
            {
                System.out.println( MessageFormat.format (MSG_SYSTEM_PROPERTY_DEFINED,  
                   new String[] { "atg.dynamo.modules" }) );
            }

            // Locate the dynamo.env file of this webapp.
            String dynamoEnvPath = 
               getServletResourceAsPath(pConfig.getServletContext(), BIG_EAR_DYNAMO_ENV_PATH);
            
            // If the file exists in this webapp, use pConfig's context
            // as the bootstrap context.
            ServletContext bootstrapServletContext = null;
            // This webapp acts as its own bootstrap context only if its dynamo.env maps to an
            // existing file. A resource that getServletResourceAsPath cannot map falls through to
            // the lookup by name.
            if ( dynamoEnvPath != null )
            {
              File dynamoEnvFile = new File(dynamoEnvPath);
              if ( dynamoEnvFile.exists() )
                bootstrapServletContext = pConfig.getServletContext();
            }
            
            // Otherwise, look up the bootstrap context by name.
            if ( bootstrapServletContext == null )
            {
              // If no parameter is specified, assume the default bootstrap context war name
              String bootstrapWarContextName = pConfig.getServletContext().getInitParameter(BOOTSTRAP_WAR_CONTEXT_NAME_PARAM);
              // For example, with no atg.dafear.bootstrapContextName parameter, the context at
              // /dyn is requested. getContext gives null when that context is absent or
              // cross-context access is refused, which ends init with MSG_NO_SERVLET_CONTEXT.
              if ( bootstrapWarContextName == null )
                bootstrapWarContextName = DEFAULT_BOOTSTRAP_WAR_CONTEXT_NAME;
              bootstrapServletContext = pConfig.getServletContext().getContext(bootstrapWarContextName);
  
              if ( bootstrapServletContext == null )
                throw new ServletException(MSG_NO_SERVLET_CONTEXT);
            }
           
            // Checked only when assertions are enabled; the branches above already guarantee a
            // non-null context.
            assert bootstrapServletContext != null;

            // Stores the bootstrap webapp's display name, not its context path.
            DynamoEnv.setBigEarBootstrapContextRoot( 
                   bootstrapServletContext.getServletContextName() );
             
            String serverInfo =
                bootstrapServletContext.getServerInfo();
        
            // The bootstrap context's server info chooses one extra module to append to the list;
            // an unknown server adds none.
            String appServerModule = getAppServerModule(pConfig, serverInfo);
           
            DynamoEnv.setProperty("atg.license.read","true");
            
            DynamoEnv.setProperty("atg.dynamo.daf", "true");

            addNamingFactoriesAndProtocolHandlers();
            // dynamo.env is always read from the bootstrap context. If it cannot be opened, the
            // method returns false with no Nucleus started and no count taken.
            InputStream is = bootstrapServletContext.getResourceAsStream(BIG_EAR_DYNAMO_ENV_PATH);
            if ( is == null )
              return false;

            DynamoEnv.init(pConfig, is);
        
            // Live configuration is on only when the property equals on, in any letter case.
            boolean liveconfig = "on".equalsIgnoreCase(DynamoEnv.getProperty("atg.dynamo.liveconfig"));
        
            // Convert the comma separated module list to a path separated one
            String modules = DynamoEnv.getProperty("atg.dynamo.modules");
            // Turns the comma-separated list from dynamo.env into a path-separated one. On a ':'
            // system, A,B,C becomes A:B:C; StringTokenizer drops empty tokens, so A,,B gives A:B;
            // spaces are kept, so A, B gives A: B.
            StringTokenizer tok = new StringTokenizer( modules,","); 
            StringBuffer buf = new StringBuffer(modules.length());
            while(tok.hasMoreTokens()) {
                buf.append(tok.nextToken());
                if(tok.hasMoreTokens())
                    buf.append(File.pathSeparator);
            }

            modules = buf.toString();

            // For example, with server info starting WebLogic, A:B becomes A:B:DafEar.WebLogic.
            if (appServerModule != null)
                modules += File.pathSeparator + appServerModule;

            String serverName = DynamoEnv.getProperty("atg.dynamo.server.name");
        
            // Development mode is on only when atg.dynamo.use-install parses as true.
            // Boolean.valueOf treats anything except true, in any case, as false. Development mode
            // also clears standalone mode and skips the data-directory setup.
            boolean bDevMode = (DynamoEnv.getProperty("atg.dynamo.use-install") != null && 
                     Boolean.valueOf(DynamoEnv.getProperty("atg.dynamo.use-install")).booleanValue());
            
            //if we are using atg.dynamo.use-install, set standalone mode to false. 
            DynamoEnv.setStandaloneMode(!bDevMode);
            DynamoEnv.setBigEar(true);
        
            // The launcher is set up before the data directory and
            // before the initializers are invoked.
            AppLauncher launcher = initializeAppLauncher(bootstrapServletContext, modules);
        
            // The data directory is created and registered after the launcher exists, unless in
            // development mode; later non-development steps read files under it through DynamoEnv.
            initializeDataDir(modules, launcher);
            // Outside development mode, root, home and server home point into WEB-INF/ATG-INF of
            // the bootstrap webapp. For example, a server name s1 gives
            // WEB-INF/ATG-INF/home/servers/s1 as the server home. A null path from
            // getServletResourceAsPath is stored as given.
            if ( ! bDevMode )
            {
                if ( DynamoEnv.getProperty("atg.dynamo.server.name") != null )
                {
                    String serverNameHomePath = "/WEB-INF/ATG-INF/home/servers/" + serverName;
                    DynamoEnv.setProperty("atg.dynamo.server.home", 
                            getServletResourceAsPath(bootstrapServletContext,serverNameHomePath));
                } 
                else
                {
                    DynamoEnv.setProperty("atg.dynamo.server.home", 
                            getServletResourceAsPath(bootstrapServletContext, "/WEB-INF/ATG-INF/home"));
                }
                DynamoEnv.setProperty("atg.dynamo.root",getServletResourceAsPath(bootstrapServletContext,"/WEB-INF/ATG-INF"));
                DynamoEnv.setProperty("atg.dynamo.home",getServletResourceAsPath(bootstrapServletContext,"/WEB-INF/ATG-INF/home"));
            }
        
            // Initializers run after the home properties are set and before the transaction
            // manager is installed and Nucleus starts.
            invokeInitializer( pConfig, launcher );
        
            // Server info containing tomcat, in any case, selects the JBoss lookup. Any other
            // server goes to the WebSphere method, which acts only when atg.dynamo.appserver is
            // websphere.
            if ( serverInfo.toLowerCase().indexOf(JBOSS_WEB_CONTAINER_SERVER_INFO) != -1 )
                initJBossTransactionManager(pConfig); 
            else
                initWebsphereTransactionManager(pConfig); 
        
            
            
            // The config path is built by appending layers in this order: the launcher's module
            // config, each override directory under the data dir, the installed home localconfig,
            // the data-dir localconfig, then the server localconfig from the installation and from
            // the data dir.
            String configpath = DynamoServerLauncher.calculateConfigPath(launcher, liveconfig);
            List overrides = DynamoServerLauncher.getOverrideConfig(launcher);
            String overrideConfig = null;
            File overrideDir = null;
            
            // Each override name is resolved under the data directory and appended; the length
            // check avoids a leading separator while the path is still empty.
            for(int i=0, size = overrides.size(); i<size; i++) {
                overrideConfig = (String)overrides.get(i);
                overrideDir = new File(DynamoEnv.getDataDir(),overrideConfig);
            
                if(configpath.length()>0)
                    configpath += java.io.File.pathSeparator 
                                    + overrideDir.getAbsolutePath();
                else
                    configpath = overrideDir.getAbsolutePath();
            }
            
        
            // BigEar - This get the physical path to the localconfig directory
            File localconfigFile = launcher.getAppModuleManager()
                                           .getResourceFile("home","localconfig");
            if ( localconfigFile != null )
            {
                if(configpath.length()>0)
                    configpath += java.io.File.pathSeparator + localconfigFile.toString();
                else
                    configpath = localconfigFile.toString();
            }
        
            // In non-development mode the data directory has been set up, so its localconfig is
            // appended without an existence check.
            if ( ! bDevMode )
            {
                File dataDirLocalconfigFile = DynamoEnv.getDataDirHomeResourceFile("localconfig");
                configpath += java.io.File.pathSeparator + dataDirLocalconfigFile.toString();
            }
        
            // Add the localconfig directory within the selected server directory.
            if ( serverName != null ) 
            {
                File serverLocalconfigFile = launcher.getAppModuleManager()
                                                     .getResourceFile("home","servers/" + serverName + "/localconfig");
                // The server-specific localconfig is added only when that directory exists.
                if (serverLocalconfigFile != null && serverLocalconfigFile.exists()) 
                {
                    configpath += java.io.File.pathSeparator + serverLocalconfigFile.toString();
                }
        
                if ( ! bDevMode )
                {
                    File dataDirServerLocalconfigFile = DynamoEnv.getDataDirServerHomeResourceFile("localconfig");
                    if (dataDirServerLocalconfigFile != null && dataDirServerLocalconfigFile.exists()) 
                    {
                        configpath += java.io.File.pathSeparator + dataDirServerLocalconfigFile.toString();
                    }
                }
            }
        
            // Nucleus arguments are an optional -logFile pair in non-development mode, followed by
            // the full config path as the last argument, for example -logFile, logPath,
            // configpath.
            Vector argsV = new Vector();
            if ( ! bDevMode )
            {
                // Log files go in the data directory
                String logPath =  DynamoEnv.getDataDirServerHomeResourceFile
                    ("logs" + File.separator + "dynamo.log").getPath();
                argsV.add("-logFile");
                argsV.add(logPath);
            }
            argsV.add(configpath);
            String[] args = new String[argsV.size()];
            argsV.copyInto(args);
        
            // Start Nucleus
            System.out.println(NucleusServletResourceBundle.getString("NucleusServlet.124") + 
                                                        configpath + NucleusServletResourceBundle.getString("NucleusServlet.125") + liveconfig);
            
            try {
              // A license failure during start becomes a ServletException that carries its
              // message.
              mSystemNucleus = Nucleus.startNucleusCheckLicense(args);
            } catch (LicenseFailureException licExc) {
              throw new ServletException(licExc.getMessage());
            }
       }
    } // mSystemNucleus == null

    // Reached both after adopting a running Nucleus and after starting one. It returns true only
    // when a Nucleus is held and counted; unlike initSystemNucleus, no local Nucleus is created
    // here.
    if (mSystemNucleus != null)
    {
        Nucleus currentNucleus = (mLocalNucleus == null ? mSystemNucleus : mLocalNucleus);
        initContextAttributes(currentNucleus, pConfig);
        synchronized (NUCLEUS_INIT_LOCK)
        {
          // Increase the reference count since this nucleus is being used by one more servlet
          mSystemNucleus.setReferenceCount(mSystemNucleus.getReferenceCount() + 1);
        } // synchronized
        return true;
    }
    else {
      getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.126"));
      return false;
    }
  }
  
  /**
   * Store interesting attributes of this parent Nucleus in the servlet
   * context.
   **/
  protected void initContextAttributes(Nucleus pNucleus, ServletConfig pConfig)
  {
      // atg.nucleus is overwritten on each call, so after initLocalNucleus succeeds the attribute
      // holds the local Nucleus.
      getServletContext().setAttribute("atg.nucleus",pNucleus);
      // The start-request servlet is resolved only when a path is set and this is not a Dynamo
      // J2EE server. Both attributes are set only when the name resolves to a component.
      if ((getStartRequestServletPath() != null)
          && !ServletUtil.isDynamoJ2EEServer())
      {
          Object o = pNucleus.resolveName(getStartRequestServletPath());
          if (o != null){
              getServletContext().setAttribute("atg.servlet.startRequestServlet", o);
              getServletContext().setAttribute(START_REQUEST_SERVLET_NAME, 
                      getStartRequestServletPath());
          }
      }
  }
  
  /**
   * Create the Nucleus local to this webapp, if the webapp names
   * its own modules, and return it.
   **/
  Nucleus initLocalNucleus(ServletConfig pConfig) {
    // Without a system Nucleus nothing can be spawned, so null is returned.
    if (mSystemNucleus == null)
        return null;

    // Only proceed if the local Nucleus has not already been created.
    if (mLocalNucleus == null) {
      // See if there are application modules to initialize.
  
      Enumeration e = pConfig.getServletContext().getInitParameterNames();
  
      // Each context init parameter name is passed to Debug.say; the loop consumes the enumeration
      // and has no other effect.
      while ( e.hasMoreElements() )
        Debug.say(NucleusServletResourceBundle.getString("NucleusServlet.129") +
                  e.nextElement(), 10, getClass().getName());
                  
      String webAppModules = pConfig.getServletContext().
        getInitParameter(WEBAPP_MODULES);
        
      // Only a webapp that declares atg.webapp.modules gets a local Nucleus; otherwise
      // mLocalNucleus stays null and null is returned.
      if (webAppModules != null) {
        // Build the configPath for this webapp's modules.
        String configPath = 
          AppUtils.getConfigPath(webAppModules, 
                                 DynamoEnv.getProperty("atg.dynamo.root"), 
                                 DynamoEnv.getProperty(NucleusServletResourceBundle.getString("NucleusServlet.0")));
        // The computed config path is kept for the getter and the log line, and the same value
        // goes to spawnNucleus.
        setWebAppConfigPath(configPath);
        mSystemNucleus.logInfo(NucleusServletResourceBundle.getString("NucleusServlet.132") +
          getServletContextName(pConfig) + " Modules=" + webAppModules + " configpath=" + getWebAppConfigPath());
        // The child Nucleus is created with the current thread's context class loader and the
        // resolved Directory as its prefix.
        mLocalNucleus = mSystemNucleus.spawnNucleus
        (Thread.currentThread().getContextClassLoader(),
         configPath, replaceVariables(pConfig, getDirectory()));
        
        if (mLocalNucleus == null) {
          mSystemNucleus.logError(NucleusServletResourceBundle.getString("NucleusServlet.135") +
                getServletContextName(pConfig));
        } else {
          // Registers the webapp's display name; destroy unregisters the same name together with
          // the registry's key.
          NucleusRegistry r = Nucleus.getNucleusRegistry();
          r.register(getServletContext().getServletContextName());
          initContextAttributes(mLocalNucleus, pConfig);
          mSystemNucleus.logInfo
            (NucleusServletResourceBundle.getString("NucleusServlet.136") + getServletContextName(pConfig) + NucleusServletResourceBundle.getString("NucleusServlet.137"));
        }
      }
    }
    return mLocalNucleus;
  }
  
  /**
   * Return the servletcontext name, which is more readable than the path which
   * getServletContextPath returns
   **/
  public String getServletContextName(ServletConfig pConfig) {
    return pConfig.getServletContext().getServletContextName();
  }
  
  /**
   * Replace all variables in a path in the form
   * 
   * <pre><code>{variable-name}</code></pre>
   * 
   * with the property or attribute value of the variable. Properties are
   * looked up first, then attributes.
   * 
   * @param pConfig the servlet configuration
   * @param pPath a path (URI part of a URL) to a Nucleus component
   */
  String replaceVariables(ServletConfig pConfig, String pPath) {
    // Rescans from the start after each replacement. Each {name} becomes its DynamoEnv property
    // or, failing that, the context attribute of that name. The first unresolved name, or a { with
    // no closing }, stops scanning and leaves the rest unchanged. Example: {a}/x/{b} with a=/home
    // and b undefined gives /home/x/{b}.
    String path = pPath;
    
    int start = 0;
    for (;;) {
      int startIx = path.indexOf('{', start);
      if (startIx == -1) {
        break;
      }
      int endIx = path.indexOf('}', startIx);
      if (endIx == -1) {
        break;
      }
      String variable = path.substring(startIx + 1, endIx);
      String value = DynamoEnv.getProperty(variable);
      if (value == null) {
        // Attributes are cast to String, so a non-string attribute under the same name raises
        // ClassCastException.
        value = (String)getServletContext().getAttribute(variable);
      }
      if (value == null) {
        break;
      }
      path = path.substring(0, startIx) + value + path.substring(endIx + 1);
    }
    
    return path;
  }

  /**
   * Sets the license-read and daf flags, registers the handler packages, runs the WebSphere
   * environment update when atg.dynamo.appserver is websphere in any case, and then initializes
   * DynamoEnv from the servlet config.
   */
  void updateSystemProperties(ServletConfig pConfig) {
      DynamoEnv.setProperty("atg.license.read","true");
      
      DynamoEnv.setProperty("atg.dynamo.daf", "true");

      // Always set this
      addNamingFactoriesAndProtocolHandlers();

      String appServer = DynamoEnv.getProperty("atg.dynamo.appserver");
      
      if("websphere".equalsIgnoreCase(appServer)) {
          WebSphereAppUtils.createUpdateDynamoEnvironment(pConfig);
      }
          
      DynamoEnv.init(pConfig);
  }
  
  public static void addNamingFactoriesAndProtocolHandlers() {
    setupURLStreamHandlerFactory();

    // Add in ATG handlers for the URL space.
    //
    // The protocol package is specified by the system property "java.protocol.handler.pkgs",
    // the value of this property is a String (possibly empty or null), with items separated by '|'.
    // We accumulate protocol packages and replace the existing property.

    String s = System.getProperty("java.protocol.handler.pkgs");

    if ((s == null) || (s.indexOf(ATG_URL_HANDLER_PKG)==-1)) {
        // The string could simply be null, or it could hold other packages;
        // in either case we need to append ours.
        if (s == null)
            s = "";
        else
            s += "|";
        s += ATG_URL_HANDLER_PKG;
        System.setProperty("java.protocol.handler.pkgs", s);
    }

    // Add in the ATG naming package, separated by ':'.

    s = System.getProperty("java.naming.factory.url.pkgs");

    // Naming factory packages are joined with ':' rather than '|'; for example, org.y becomes
    // org.y:atg.jndi.url.
    if ((s == null) || (s.indexOf(ATG_NAMING_PKG)==-1)) {
        if (s == null)
            s = "";
        else
            s += ":";
        s += ATG_NAMING_PKG;
        System.setProperty("java.naming.factory.url.pkgs", s);
    }
}

//-------------------------------------------------------------------------
  private static void setupURLStreamHandlerFactory() {

    
    /* URL.setURLStreamHandlerFactory throws an Error if a factory has
     * already been set, which happens when several servlets run this
     * code, so the call is wrapped in a try-catch.
     */
    try {
        // The installed factory returns null for every protocol, so URL falls back to its normal
        // handler lookup, which includes the packages in java.protocol.handler.pkgs.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String pProtocol) {
                // Defer to the handlers found through java.protocol.handler.pkgs
                return null;
            }
        });
      }
    catch (Throwable t) {
      // See comments. 
    }

  }

  /**
   * Called when app server is shutting down.
   **/
  public void destroy() {
    // Decrease the reference count on the nucleus since this servlet is being
    // removed and tell boot service to shutdown if the reference count
    // drops to zero.
    Nucleus toStop = null;
    // Unregistering the local Nucleus and decrementing the shared count happen under the same lock
    // as the increments in init, so concurrent destroys each apply their own decrement.
    synchronized (NUCLEUS_INIT_LOCK)
    {
        if (mLocalNucleus != null) {
            NucleusRegistry r = Nucleus.getNucleusRegistry();
            r.unregister(getServletContext().getServletContextName(),
                         r.getKey());
            mLocalNucleus = null;
        }
        if (mSystemNucleus != null) {
            mSystemNucleus.setReferenceCount(mSystemNucleus.getReferenceCount() - 1);
            // Example: two webapps hold the Nucleus, so the count is 2. The first destroy leaves 1
            // and stops nothing; the second reaches 0 and stops it. Both fields are cleared either
            // way.
            if (mSystemNucleus.getReferenceCount() <= 0) {
                toStop = mSystemNucleus;
            }
            
            mSystemNucleus = null;
          }
    } // synchronized
    // Stopping happens outside the lock, after the webapp registry entry is removed. A
    // ServiceException from stopService is logged, not thrown.
    try {
        ServletContextWebAppRegistry.unregister(getServletContext());
        if (toStop != null){
            getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.154"));
            toStop.stopService();
        }
    } catch (ServiceException exc) {
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.155")+ exc);
    }
   }

  //-------------------------------------
  // JBossTransactionManager
  // Looks up the JBoss transaction manager and installs it as the
  // static transaction manager.
  //-------------------------------------
  static final String JBOSS_MGR_CLASS_3_2 = "org.jboss.tm.TxManager";
  static final String JBOSS_XACT_MGR_METHOD_3_2 = "getInstance";

  /**
   * Tries the JNDI name java:/TransactionManager first and installs a non-null result as the
   * static transaction manager. If that fails, it loads JBOSS_MGR_CLASS_3_2 through the context
   * class loader and calls its static no-arg JBOSS_XACT_MGR_METHOD_3_2. A missing class or method
   * is logged and leaves the static manager unchanged.
   */
  void initJBossTransactionManager(ServletConfig pConfig) {

     try {
          // A NamingException is caught and ignored so the reflective fallback runs; a null lookup
          // result also falls through to it.
          TransactionManager tm = (TransactionManager)
        ServletUtil.lookupInInitialContext("java:/TransactionManager");
      if (tm != null) {
        StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
        return;
      }

     } catch (NamingException exc) {
     } 

    Class txManagerClass = null;
    Method getTM = null;
    try {
        try {
            // Class.forName with initialize set to true also runs the class's static initializers.
            txManagerClass = Class.forName(JBOSS_MGR_CLASS_3_2, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException exc2) {
            getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.156") + JBOSS_MGR_CLASS_3_2);
            return;
        }
        try {
            getTM = txManagerClass.getMethod(JBOSS_XACT_MGR_METHOD_3_2, null);
        } catch (NoSuchMethodException nsme) {
            getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.157") +
                txManagerClass.getName() + NucleusServletResourceBundle.getString("NucleusServlet.158") + JBOSS_XACT_MGR_METHOD_3_2);
            return;
        }
        // The method is static and takes no arguments, so it is invoked with a null target and a
        // null argument list.
        TransactionManager tm = (TransactionManager)getTM.invoke(null, null);
        StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
    } catch (IllegalAccessException exc) {
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.159") + txManagerClass.getName() +
            NucleusServletResourceBundle.getString("NucleusServlet.160") + getTM.getName() + NucleusServletResourceBundle.getString("NucleusServlet.161") );
  
    } catch (InvocationTargetException exc) {
        getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.162") + txManagerClass.getName() +
            NucleusServletResourceBundle.getString("NucleusServlet.163") + getTM.getName() + NucleusServletResourceBundle.getString("NucleusServlet.164") + 
            exc);
        exc.printStackTrace();
    }
    return;
  }

  //-------------------------------------
  // WebsphereTransactionManager
  // Loads the WebSphere transaction manager factory class and invokes
  // its accessor to install the static transaction manager.
  //-------------------------------------
  static final String IBM_XACT_MGR_CLASS_WAS_5_0 =  "com.ibm.ejs.jts.jta.JTSXA";
  static final String IBM_XACT_MGR_CLASS_WAS_5_1 =  "com.ibm.ws.Transaction.TransactionManagerFactory";

  static final String IBM_XACT_MGR_METHOD_WAS_5_0 = "instance";
  static final String IBM_XACT_MGR_METHOD_WAS_5_1 = "getTransactionManager";

  /**
   * Acts only when atg.dynamo.appserver equals websphere exactly, with case, unlike the
   * case-insensitive check in updateSystemProperties. It loads IBM_XACT_MGR_CLASS_WAS_5_1 first
   * and tries IBM_XACT_MGR_CLASS_WAS_5_0 only if the first is missing; is51 records which class
   * loaded so the matching accessor is called. Missing classes or methods are logged, and the
   * method returns without installing a manager.
   */
  void initWebsphereTransactionManager(ServletConfig pConfig) {
    String appServer = DynamoEnv.getProperty("atg.dynamo.appserver");

    if (appServer != null && appServer.equals("websphere")) {
        Class jtsxaClass = null;
        Method getTM = null;
        // try 5.1 first, then 5.0
        boolean is51 = false;
        try {
            try {
                jtsxaClass = Class.forName(IBM_XACT_MGR_CLASS_WAS_5_1, true, Thread.currentThread().getContextClassLoader());
                is51 = true;
            } catch (ClassNotFoundException exc) {
                try {
                    jtsxaClass = Class.forName(IBM_XACT_MGR_CLASS_WAS_5_0, true, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException exc2) {
                    getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.167") + NucleusServletResourceBundle.getString("NucleusServlet.168") +
                        NucleusServletResourceBundle.getString("NucleusServlet.169") +
                        NucleusServletResourceBundle.getString("NucleusServlet.170")  + 
                        NucleusServletResourceBundle.getString("NucleusServlet.171") + NucleusServletResourceBundle.getString("NucleusServlet.172"));
                    return;
                }
            }
            if(is51) {
                try {
                    getTM = jtsxaClass.getMethod(IBM_XACT_MGR_METHOD_WAS_5_1, null);
                } catch (NoSuchMethodException exc) {
                    getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.173") +
                        jtsxaClass.getName() + NucleusServletResourceBundle.getString("NucleusServlet.174") + IBM_XACT_MGR_METHOD_WAS_5_1);
                    return;
                }
            } else {
                try {
                    getTM = jtsxaClass.getMethod(IBM_XACT_MGR_METHOD_WAS_5_0, null);
                } catch (NoSuchMethodException exc) {
                    getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.175") +
                            jtsxaClass.getName() + NucleusServletResourceBundle.getString("NucleusServlet.176") + IBM_XACT_MGR_METHOD_WAS_5_0);
                    return;
                }
            }
            // Both accessors are static no-arg methods, so invoke uses a null target; the result
            // becomes the static transaction manager.
            TransactionManager tm = (TransactionManager)getTM.invoke(null, null);
            StaticTransactionManagerWrapper.setStaticTransactionManager(tm);
        
        } catch (IllegalAccessException exc) {
            getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.177") + jtsxaClass.getName() +
                NucleusServletResourceBundle.getString("NucleusServlet.178") + getTM.getName() + NucleusServletResourceBundle.getString("NucleusServlet.179"));
      
        } catch (InvocationTargetException exc) {
            getServletContext().log(NucleusServletResourceBundle.getString("NucleusServlet.180") + 
                jtsxaClass.getName() + NucleusServletResourceBundle.getString("NucleusServlet.181") + getTM.getName() + NucleusServletResourceBundle.getString("NucleusServlet.182") +
                exc);
            exc.printStackTrace();
        }
      }
    return;
  }

  /**
   * Package names that addNamingFactoriesAndProtocolHandlers appends to the protocol-handler and
   * naming-factory system properties, and also the substrings it checks to avoid adding them
   * twice.
   */
  public static final String ATG_URL_HANDLER_PKG = "atg.net.www.protocol";
  public static final String ATG_NAMING_PKG = "atg.jndi.url";

  //-------------------------------------
  // member variables
  //-------------------------------------
  static Object NUCLEUS_INIT_LOCK = new Object();

  //-------------------------------------
  // property: WebAppConfigPath
  String mWebAppConfigPath = null;
  /**
   * Config path computed for this webapp's local Nucleus; it stays null when the webapp names no
   * modules.
   */
  public String getWebAppConfigPath() { return mWebAppConfigPath; }
  public void setWebAppConfigPath(String pWebAppConfigPath) {
      mWebAppConfigPath = pWebAppConfigPath;
  }
  
   // Whether the start message has been printed yet
  static boolean sPrintedStartMessage = false;
  
 
  /**
   * If the ServletContext has a real path for an entry, that path
   * is returned; otherwise we attempt to resolve the entry as a URL.
   **/
  protected String getServletResourceAsPath(ServletContext pServletContext,
           String pUri) 
  {
      // A real filesystem path wins. Otherwise the resource URL is used only when its text starts
      // with a prefix read from the resource bundle, and then its path part is returned. Every
      // other case, a missing resource included, gives null.
      if (pServletContext.getRealPath(pUri) != null )
        return pServletContext.getRealPath(pUri);
      
      URL resourceUrl = null;
      try {
        resourceUrl = pServletContext.getResource(pUri);
      } catch (MalformedURLException malex) {   
         pServletContext.log(NucleusServletResourceBundle.getString("NucleusServlet.183")+
             pUri);
        return null;
      } 
      if ( resourceUrl != null )
        if ( resourceUrl.toString().startsWith(NucleusServletResourceBundle.getString("NucleusServlet.184") ) )
        {
          return resourceUrl.getPath();
        }
      
      return null;
     
  }
  
  protected String getAppServerModule(ServletConfig pConfig, String serverInfo)
  {
      // Pick the module matching the application server
      String appServerModule = null;
      // Matches on the start of getServerInfo; for example, server info beginning with Apache
      // yields DafEar.Tomcat. An unknown server is logged and null is returned, so no module is
      // appended.
      if (serverInfo.startsWith(WEBLOGIC_SERVER_INFO))
         appServerModule = "DafEar.WebLogic";
     else if (serverInfo.startsWith(WEBSPHERE_SERVER_INFO))
         appServerModule = "DafEar.WebSphere";
     else if (serverInfo.startsWith(APACHE_TOMCAT_SERVER_INFO))
         appServerModule = "DafEar.Tomcat";
     else
     {
         pConfig.getServletContext().log(
                 NucleusServletResourceBundle.getString("NucleusServlet.188") + 
                 serverInfo);
     }
    return appServerModule;
  }
  // ----------------------------------------
    /**
     * Initialize the Dynamo Application Launcher (daffy) components.
     *
     **/
  protected AppLauncher initializeAppLauncher(ServletContext pBootstrapServletContext, String pModules)
          throws ServletException
  {
        // Picks the module manager. In development mode it is a MultiInstallLocalAppModuleManager
        // rooted at atg.dynamo.root, which must be set or a ServletException is thrown; otherwise
        // it is a NucleusServletAppModuleManager over the bootstrap context. The launcher is built
        // for the given module list and registered as the system launcher before being returned.
        AppLauncher launcher = null;
        try
        {
            AppModuleManager modMgr = null;
            if ( DynamoEnv.getProperty("atg.dynamo.use-install") != null
                    && Boolean.valueOf(DynamoEnv.getProperty("atg.dynamo.use-install")).booleanValue() )
            {
                String dynamoRootStr = DynamoEnv.getProperty("atg.dynamo.root");
                if (dynamoRootStr == null)
                {
                    throw new ServletException(
                            NucleusServletResourceBundle.getString("NucleusServlet.192") +
                            NucleusServletResourceBundle.getString("NucleusServlet.193") +
                            NucleusServletResourceBundle.getString("NucleusServlet.194") +
                            NucleusServletResourceBundle.getString("NucleusServlet.195") 
                            );
                }
  
                File dynamoRootFile = new File(dynamoRootStr);
                modMgr = new MultiInstallLocalAppModuleManager(
                            dynamoRootStr, dynamoRootFile,
                            pModules);
            }
            else
            {
                modMgr =
                    new NucleusServletAppModuleManager(pBootstrapServletContext);
            }
            launcher =
                AppLauncher.getLauncher( modMgr,
                                     pModules );
        }
        catch (AppLauncherException appex)
        {
            // An AppLauncherException is logged and rethrown as a ServletException that keeps the
            // original as its cause.
            getServletContext().log(
                NucleusServletResourceBundle.getString("NucleusServlet.196") + appex.getMessage());
            throw new ServletException(NucleusServletResourceBundle.getString("NucleusServlet.197")
                + appex.getMessage(), appex);
        }
        AppLauncher.setSystemAppLauncher(launcher);
        return launcher;
  }
  
  // ----------------------------------------
    /**
     * Initialize the Dynamo Data Directory
     *
     **/
    protected void initializeDataDir(String pModules, AppLauncher pSystemLauncher)
          throws ServletException
    {
        
        //Don't start if there was a problem reading the license file
        LicenseFailureException licensefailure = Nucleus.getLicenseFailureException();
        // The license failure is checked again so that no data directory is created for an
        // unlicensed start.
        if (licensefailure != null) {
          throw new ServletException(licensefailure.getMessage());
        }
        
        // Development mode uses no data directory, so nothing is created and DynamoEnv's data dir
        // is left unset.
        if ( DynamoEnv.getProperty("atg.dynamo.use-install") != null
                && Boolean.valueOf(DynamoEnv.getProperty("atg.dynamo.use-install")).booleanValue() )
            return;

        // Check to see if a data directory other than the default
        // has been specified:
        String dataDirPath = "ATG-Data";
        // The relative default ATG-Data resolves against the JVM working directory;
        // atg.dynamo.data-dir overrides it.
        if ( DynamoEnv.getProperty("atg.dynamo.data-dir") != null )
            dataDirPath = 
                DynamoEnv.getProperty("atg.dynamo.data-dir");

        File dataDirFile = new File(dataDirPath);

        DynamoEnv.setDataDir(dataDirFile);

        // If the directory doesn't exist, create it with a bunch
        // of sub-directories
        dataDirFile.mkdirs();
        // mkdirs results are not checked, so an existing directory is reused. The subdirectories
        // and CONFIG.properties files are created or rewritten on each start.
        createDataDirDirs(dataDirFile);
       
        DynamoEnv.setDataDir(dataDirFile);

    }
    
    /**
     * Create the data directory sub directories.
     **/
    public void createDataDirDirs(File pDataDirFile) 
        throws ServletException
    {
        // These subdirectories are made at the data-dir top level and, when a server name is set,
        // under servers/<name>; only localconfig also gets a CONFIG.properties file.
        String[] sDataDirDirs = {
            "localconfig",
            
            "logs" + File.separatorChar + "archives",
            
            "pagebuild",

            "data",
        };
        for (int i = 0; i < sDataDirDirs.length; i++) {
            File newDir = new File(pDataDirFile,sDataDirDirs[i]);
            newDir.mkdirs();
            if (sDataDirDirs[i].equals("localconfig")) {
                createLocalconfigConfigProps(newDir, 
                        NucleusServletResourceBundle.getString("NucleusServlet.209"));
            }
        }
        // Example: with server name s1 and data dir ATG-Data, this creates ATG-Data/servers/s1
        // with localconfig, logs/archives, pagebuild and data beneath it.
        if (DynamoEnv.getBigEarServerName() != null) {
            File serverDir = new File(pDataDirFile, 
                    "servers" + File.separator + DynamoEnv.getBigEarServerName());
            for (int i = 0; i < sDataDirDirs.length; i++) {
                File newDir = new File(serverDir,sDataDirDirs[i]);
                newDir.mkdirs();
                if (sDataDirDirs[i].equals("localconfig")) {
                    createLocalconfigConfigProps(newDir, 
                    NucleusServletResourceBundle.getString("NucleusServlet.212") + DynamoEnv.getBigEarServerName());
                }
            }
        }
    }

    /**
     * Writes CONFIG.properties in the given directory with name set to the layer name and
     * defaultForUpdates set to true, replacing any existing file. Properties.store also writes a
     * timestamp comment line and escapes the values.
     */
    void createLocalconfigConfigProps(File pLocalConfigDirFile, String pConfigLayerName)
    {
        try
        {
            File configPropsFile = new File(pLocalConfigDirFile, "CONFIG.properties");
            OutputStream fout = new FileOutputStream(configPropsFile);
            try
            {
                Properties pp = new Properties();
                pp.put("name", pConfigLayerName);
                pp.put("defaultForUpdates", "true");
                pp.store(fout, null);
            }
            finally
            {
                // The stream is closed even when store fails; an IOException from opening, writing
                // or closing is caught by the outer handler and ignored.
                fout.close();
            }
        }
        catch (IOException ioExc)
        {
            // Failure to write the file is ignored.
        }
    }

}
