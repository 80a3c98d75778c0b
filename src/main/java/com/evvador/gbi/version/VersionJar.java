package com.evvador.gbi.version;

/**
 * Implement main method to access version information from the out package jar file and print them on standard output
 *
 * If command line is empty, print only Title version e Vendor
 * If command line contents 'debug', print alse implementation info
 */
public class VersionJar {
	
	public static final String RCS_ID = "$Id: VersionJar.java 480 2012-02-24 14:34:40Z builder $" ;
	
	// ***********************************************************************************************
    // ************************************* LOCAL UTILITY ******************************************* 
    // ***********************************************************************************************   
	

	private static void log( String msg ) { 
		System.out.println( msg ) ; 
		
	}

	// ***********************************************************************************************
    // ***************************************** MAIN ************************************************ 
    // ***********************************************************************************************   
	

	/**
	 * @param args optionally 'debug' as first argument
	 */
	public static void main( String[] args ) {
		
		// These values come from the manifest of the jar this class is loaded from. An attribute
		// the manifest lacks prints as "null".
		Package pkg = VersionJar.class.getPackage() ;
		if ( pkg != null ) {
			
			log( "" ) ;
			
			// Only a first argument equal to "debug", in any case, selects the detailed listing.
			// Any other arguments give the short one.
			if ( args.length > 0 && args[0].equalsIgnoreCase( "debug" ) ) {
				
				log( "  Specification-Title   : " + pkg.getSpecificationTitle() ) ;
				log( "  Specification-Vendor  : " + pkg.getSpecificationVendor() ) ;
				log( "  Specification-Version : " + pkg.getSpecificationVersion() ) ;
				
				log( "" ) ;
				log( "  Implementation-Title  : " + pkg.getImplementationTitle() ) ;
				log( "  Implementation-Vendor : " + pkg.getImplementationVendor() ) ;
				log( "  Implementation-Version: " + pkg.getImplementationVersion() ) ;
				
			} else {
				
				// The short listing shows the specification attributes under shorter labels.
				log( " Title   : " + pkg.getSpecificationTitle() ) ;
				log( " Vendor  : " + pkg.getSpecificationVendor() ) ;
				log( " Version : " + pkg.getSpecificationVersion() ) ;
				
			}

			log( "" ) ;

		} else {
			// Reached only when the class loader defines no package for this class.
			log( " Version Not available!" ) ;
		}

	}
}
