package com.evvador.gbi.version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe che gestisce le informazioni di versione del progetto analizzando i dati del file MANIFEST (se presente).<br>
 * Il file MANIFEST &egrave; generalmente contenuto all'interno del package <b>.jar</b> ma pu&ograve; essere argomento dell'applicazione. <br>
 * Per argomentare l'applicazione utilizzare <b>-Dext.manifest.file=[nome del file manifest]</b><br>
 * Se il package di riferimento non possiede le informazioni di versione non sar&agrave; comunque impossibile recuperare:<br>
 * <ul>
 *  	<li>{@value #SPEC_TITLE_KEY}
 *  	<li>{@value #SPEC_VERSION_KEY}
 *  	<li>{@value #SPEC_VENDOR_KEY}
 *  	<li>{@value #IMPL_TITLE_KEY}
 *  	<li>{@value #IMPL_VERSION_KEY}
 *  	<li>{@value #IMPL_VENDOR_KEY}
 *  	<li>{@value #BUILD_NUMBER_KEY}
 *  	<li>{@value #BUILD_TIME_KEY}
 *  	<li>{@value #BUILD_REPOS_REV_KEY}   
 * </ul>
 * Store information about version of a package or jar from MANIFEST file.
 */
public class Version {
	private static final Log logger = LogFactory.getLog( Version.class );

	/**
	 * RCS and Source Code
	 */
	static public final String RCS_ID = "$Id: Version.java 499 2012-02-28 09:04:45Z builder $" ; 
	
	/**
	 * <div color='red'><u>Synchronization object for static data</u></div>
	 */
	static public String SYNC_OBJ = "Version" ; 

	// ------------------------------------------------------------------------------------------------
	// ---------------------------------------- CONSTANTS ---------------------------------------------
	// ------------------------------------------------------------------------------------------------	
	
	private static final Package PKG = Version.class.getPackage() ;

	/**
	 * La propriet&agrave; di sistema ({@value #MANIFEST_KEY}) con il nome del file MANIFEST al cui interno ricercare le informazioni.
	 */
	public static final String MANIFEST_KEY = "ext.manifest.file" ;
	/**
	 * La chiave che identifica il titolo della specifica ({@value #SPEC_TITLE_KEY}).
	 */
	public static final String SPEC_TITLE_KEY = "Specification-Title" ;
	/**
	 * La chiave che identifica la versione della specifica ({@value #SPEC_VERSION_KEY}).
	 */
	public static final String SPEC_VERSION_KEY = "Specification-Version" ;
	/**
	 * La chiave che identifica il fornitore della specifica ({@value #SPEC_VENDOR_KEY}).
	 */
	public static final String SPEC_VENDOR_KEY = "Specification-Vendor" ;
	/**
	 * La chiave che identifica il titolo dell'implementazione ({@value #IMPL_TITLE_KEY}).
	 */
	public static final String IMPL_TITLE_KEY = "Implementation-Title" ;
	/**
	 * La chiave che identifica la versione dell'implementazione ({@value #IMPL_VERSION_KEY}).
	 */
	public static final String IMPL_VERSION_KEY = "Implementation-Version" ;
	/**
	 * La chiave che identifica il fornitore dell'implementazione ({@value #IMPL_VENDOR_KEY}).
	 */
	public static final String IMPL_VENDOR_KEY = "Implementation-Vendor" ;
	/**
	 * La chiave che identifica il numero di build ({@value #BUILD_NUMBER_KEY}).
	 */
	public static final String BUILD_NUMBER_KEY = "Build-Number" ;    
	/**
	 * La chiave che identifica il tempo di {@code build} ({@value #BUILD_TIME_KEY}).
	 */
	public static final String BUILD_TIME_KEY = "Build-Time" ;    
   /**
    * La chiave che identifica la revisione del repository di {@code build} ({@value #BUILD_REPOS_REV_KEY}).
    */
	public static final String BUILD_REPOS_REV_KEY = "Build-Repository-Rev" ;
	
	// ------------------------------------------------------------------------------------------------
	// ---------------------------------------- MEMBER DATA -------------------------------------------
	// ------------------------------------------------------------------------------------------------	

	
	private static Version version = null ;
	
	/**
	 * Starts empty, so a failed or skipped manifest read leaves no keys and getFullVersion falls
	 * back to its "not found" text. loadJarManifestFile fills this same map in place and returns
	 * it.
	 */
	private Map<String, String>	manifestMap	= new HashMap<String, String>() ;	// the map with manifest data if exists
	

	// ------------------------------------------------------------------------------------------------
	// --------------------------------------- CONSTRUCTORS -------------------------------------------
	// ------------------------------------------------------------------------------------------------
	

	private Version() {
		// When the system property is set, the jar's own manifest is never read, even if the named
		// file then fails to load.
		String manifestFilename ;
		try {
			// First: search for manifes filename
			manifestFilename = System.getProperty( MANIFEST_KEY ) ;
			// Second: if manifest filename was argument read it from file 
			//		   otherwise try to read it from class (search in JAR)
			if ( manifestFilename != null ) {
				manifestMap = loadJarManifestFromFile( manifestFilename ) ;
			} else {
				manifestMap = loadJarManifestFromClass( this.getClass() ) ;	
			}
		} catch ( IOException e ) {
			// An IOException is only logged. The instance is still built with whatever keys were
			// read before the failure, possibly none.
			logger.warn( "Error reading version from manifest file [caused by: " + e.getMessage() + "]" ) ;
		} 
	} 
	
	// ------------------------------------------------------------------------------------------------
	// ---------------------------------------- ACCESSOR-MUTATOR --------------------------------------
	// ------------------------------------------------------------------------------------------------
	
	/**
	 * L'istanza della classe {@code Version}. Non si tratta di un {@code Singleton} ma lo facciamo funzionare da tale.
	 * @return l'istanza della classe
	 */
	public static Version getInstance() {
		// The instance is created once under this lock, so the manifest is read only on the first
		// call. Setting the property after that has no effect.
		synchronized ( SYNC_OBJ ) {
			if ( null == version ) {
				version = new Version();
			}
			return version ;
		}
	}
	
	/**
	 * Restituisce la versione della specifica del package recuperando l'informazione dal MANIFEST attraverso il metodo {@code getSpecificationVersion()}.
	 * La stringa restituita ha il formato "0.0.0.0 Build&lt;0000&gt;" qualora il package non possieda informazioni di versione.
	 * @return la versione della specifica
	 */
	public static String getSpecificationVersion() {
		// This value comes from the class loader's package data for this class, not from
		// manifestMap, so an external manifest file named by the property does not change it.
		String ver = PKG.getSpecificationVersion() ;
		if ( ver == null ) {
			ver = "0.0.0.0 Build<0000>" ;
			if(logger.isWarnEnabled())
				logger.warn( "Specification version data not found. Assuming version: " + ver ) ;
		}
		return ver ;
	}
	
	/**
	 * Restituisce la versione dell'implementazione recuperando l'implementazione dal MANIFEST attraverso il metodo {@code getImplementationVersion()}.
	 * La stringa restituita ha il formato "0.0.0.0" qualora il package non possieda informazioni di versione.
	 * @return la versione dell'implementazione
	 */
	public static String getImplementationVersion() {
		String ver = PKG.getImplementationVersion() ;
		if ( ver == null ) {
			ver = "0.0.0.0" ;
			if( logger.isWarnEnabled() )
				logger.warn( "Implementation version data not found. Assuming version: "  + ver);
		}
		return ver ;
	}


	/**
	 *  Se vengono trovate informazioni di versione queste vengono impostate in uno <b>StringBuffer</b>.<br>
	 *  Se non vengono trovate informazioni di version viene restituita la stringa: "[Full implementation version data not found]".<br>
	 *  <br>
	 *  La versione potrebbe risultare del tipo:<br>
	 *  <ul>
	 *  	<li>Titolo v00.01 build&lt;14&gt; time&lt;aaaa-mm-gg hh:mm:ss&gt; rev&lt;10444&gt;
	 *  </ul>
	 *  @return la stringa di versione con tutti i dati possibili letti attraverso le chavi del manifest
	 */
	public String getFullVersion()
	{
		String title = "";
		String version = "";
		String buildNum = "";
		String buildTime = "";
		String reposVer = "";
		String retVersion = "[Full implementation version data not found]";
		StringBuffer returnString = new StringBuffer();
		
		// The containsKey guards keep the "" defaults, so a missing key just drops its part from
		// the output.
		if(this.manifestMap.containsKey(IMPL_TITLE_KEY)){
			title = this.manifestMap.get(IMPL_TITLE_KEY);
		}
		
		if(this.manifestMap.containsKey(IMPL_VERSION_KEY)){
			version = this.manifestMap.get(IMPL_VERSION_KEY);
		}
		
		if(this.manifestMap.containsKey(BUILD_NUMBER_KEY)){
			buildNum = this.manifestMap.get(BUILD_NUMBER_KEY);
		}
		if(this.manifestMap.containsKey(BUILD_TIME_KEY)){
			buildTime = this.manifestMap.get(BUILD_TIME_KEY);
		}
		if(this.manifestMap.containsKey(BUILD_REPOS_REV_KEY)){
			reposVer = this.manifestMap.get(BUILD_REPOS_REV_KEY);
		}
		
		// Imposto il buffer di stampa per la versione
		if(title != null && title.length() > 0){
			// Parts go in a fixed order: title, version, build, time, rev. Each is followed by a
			// space except rev. For example, title "App", version "1.2", build "14" and rev
			// "10444" give "App v1.2 build<14> rev<10444>". Without rev the result keeps a
			// trailing space: "App v1.2 build<14> ".
			returnString.append(title);returnString.append(" ");
		}
		
		if(version != null && version.length() > 0){
			returnString.append("v"+version);returnString.append(" ");
		}
		
		if(buildNum != null && buildNum.length() > 0){
			returnString.append("build<");returnString.append(buildNum);returnString.append("> ");
		}
		
		if(buildTime != null && buildTime.length() > 0){
			returnString.append("time<");returnString.append(buildTime);returnString.append("> ");
		}
		
		if(reposVer != null && reposVer.length() > 0){
			returnString.append("rev<");returnString.append(reposVer);returnString.append(">");
		}
		
		// Imposto valore di ritorno della versione
		if(returnString.length() > 0) retVersion = returnString.toString();
		
		// The "not found" text comes back only when every part is empty.
		return retVersion;
	}

	// *****************************************************************************************************
    // ************************************** MANIFEST UTILITY *********************************************
    // *****************************************************************************************************   
	
    /**
     * Cerca all'interno del package della {@code target} classe il file MANIFEST e ne legge il contenuto. <br>
     * @param target la classe di cui cercare il package
     * @return la mappa di tutti i dati del manifest
     * @throws IOException
     */
	private Map<String, String> loadJarManifestFromClass( Class<?> target ) throws IOException {
		// This is the absolute resource path of the class file, e.g.
		// com.evvador.gbi.version.Version becomes "/com/evvador/gbi/version/Version.class". The
		// leading slash keeps getResource from resolving it against the class's own package.
		String resourceName = '/' + target.getName().replace('.', '/') + ".class" ;
		URL targetUrl = target.getResource( resourceName ) ;
		// Cutting the resource path off the URL leaves the root the class was loaded from.
		// "jar:file:/app/x.jar!/com/.../Version.class" gives "jar:file:/app/x.jar!", and
		// "file:/app/classes/com/..." gives "file:/app/classes". Appending "/META-INF/MANIFEST.MF"
		// then points at the manifest of that jar or directory.
		String manifestBasePath = targetUrl.toString().substring( 0, targetUrl.toString().length() - resourceName.length() ) ;
		URL manifestUrl = new URL( manifestBasePath + "/META-INF/MANIFEST.MF" ) ;
		return loadJarManifestFile( manifestUrl.openStream() ) ;
	}

	
	/**
	 * A relative name is resolved against the JVM's working directory.
	 */
	private Map<String, String> loadJarManifestFromFile( String fileName ) throws IOException {
		File manifestFile = new File( fileName ) ;
		URL manifestUrl = manifestFile.toURI().toURL() ;
		return loadJarManifestFile( manifestUrl.openStream() ) ;
	}


	/**
	 * Keys keep the spelling written in the manifest, and manifestMap compares them
	 * case-sensitively. The key constants above must match that spelling exactly.
	 */
	private Map<String, String> loadJarManifestFile( InputStream manifestInputStream ) throws IOException {
		Object key,value ;
		
		final Manifest manifest ;
		try ( InputStream in = manifestInputStream ) {
			manifest = new Manifest( in ) ;
		}
		
		final Map<String, Attributes> attributesMap = manifest.getEntries() ;
		// Per-entry sections go in first. getEntries gives no defined order, so when two sections
		// share a key, which value stays is not fixed.
		Iterator<Attributes> iter = attributesMap.values().iterator() ;
		while ( iter.hasNext() ) {
			Attributes att = iter.next() ;
			Set<Object> set = att.keySet() ;
			Iterator<Object> iterator = set.iterator() ;
			while ( iterator.hasNext() ) {
				key = iterator.next() ;
				value = att.get( key ) ;
				manifestMap.put( key.toString() , value.toString() ) ;
			}
		}

		// Main attributes are put last so they override any same-named key from a per-entry
		// section.
		final Attributes att = manifest.getMainAttributes() ;
		Set<Object> set = att.keySet() ;
		Iterator<Object> iterator = set.iterator() ;
		while ( iterator.hasNext() ) {
			key = iterator.next() ;
			value = att.get( key ) ;
			manifestMap.put( key.toString() , value.toString() ) ;
		}

		return this.manifestMap ;
	}

	// MONO ROUTE DEBUG
	public static void main( String[] args ) {
		System.out.println( "START..." ) ;
		// Prints the assembled string, or the "not found" text when no manifest keys were read.
		System.out.println( "FullVersion: " + Version.getInstance().getFullVersion() ) ;
		System.out.println( "STOP..." ) ;
	}
}
