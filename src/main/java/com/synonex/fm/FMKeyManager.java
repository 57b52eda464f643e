package com.synonex.fm;

/**
 * A Key Manager class that counts used license keys against the number
 * of available keys. This is useful so you can separate the
 * logic/code that gets the license from the logic that checks
 * for installed license keys. Using a KeyManager class is optional. 
 * 
 */
public class FMKeyManager {
	
	// DECL
	private int KEYCOUNT = 0;
	private int KEYSUSED = 0;
	private boolean ALLOW_EXECUTE = false;
	private FMPluginBroker JC = null;

	/**
	 * Create new KeyManager instance for the given
	 * plugin manager...
	 * 
	 * @param jc - referrence to the plugin manager instance
	 * @param numLicenses	- number of licenses
	 */
	FMKeyManager(FMPluginBroker jc, int numLicenses) {
		JC = jc;
		KEYCOUNT = numLicenses;
	}
	
	/**
	 * Use a key.
	 * 
	 */
	public void UseKey()
	{
		this.KEYSUSED++;
	}
	
	/**
	 * Can execution be allowed
	 * 
	 * @return true if no more keys are used than are available
	 */
	public boolean allowed()
	{
		// Equality still allows execution: with 3 keys, a third UseKey call is allowed, but a
		// fourth is not.
		return this.KEYSUSED <= this.KEYCOUNT;
	}
	
	/**
	 * Sets the number of keys available
	 * 
	 */
	public void setKeys(int count)
	{
		// Keys already used are kept, so lowering the count below that number makes allowed()
		// return false.
		this.KEYCOUNT = count;
	}
}
