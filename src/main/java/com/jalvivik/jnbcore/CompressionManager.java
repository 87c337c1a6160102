package com.jalvivik.jnbcore;

/**
 * A simple, "configurable" object determining whether to compress message traffic or not
 */
public class CompressionManager implements ConfigKeys {
	
	
	
  /**
   * Created once at class load, so the configuration is read a single time.
   */
  private static CompressionManager instance = new CompressionManager();
  
  /**
   * @return
   * The compression manager.
   */
  public static CompressionManager getInstance() {
  	
  	return instance;
  }

  /**
   * Whether compression is turned off. Initialized in constructor.
   */
  private boolean noCompression;
	
  /**
   * @return
   * True when compression is off, false when it is on.
   */
  public boolean NoCompression() {
  	return noCompression;
  }

  /**
   * Constructor. Initialize compression state.
   */
  private CompressionManager() {
  	try {
  		// Only "true", in any case, turns compression off. A missing key reads as "false".
  		if (ConfigurationManager.getInstance().getString(javaNoCompressKey, "false").equalsIgnoreCase("true")) {
 				noCompression = true;
  		}
  		else {
 				noCompression = false;
  		}
  		
  	} catch (ConfigurationException e) {
  			// A configuration error leaves compression on.
  			noCompression = false;
  	} 
  }

   
}
