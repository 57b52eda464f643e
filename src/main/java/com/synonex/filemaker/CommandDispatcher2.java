package com.synonex.filemaker;

/**
 * Dispatcher that reads and writes license files through LicenseManager instead of key properties.
 * It does not generate demo keys.
 */
class CommandDispatcher2 extends CommandDispatcher {
    /**
     * Constructor
     *
     * @param broker the plugin broker that created this dispatcher
     * @param uc     the usage counter for the general license
     */
    protected CommandDispatcher2(FMPluginBroker broker, UsageCounter uc) {
        super(broker, uc);
        log("New Command Dispatcher created.");
    }

    /**
     * Activate the plugin that is targeted by this activation call.
     *
     * @param targetName the command used to access the plugin, in
     *                   prefix-command format.
     * @param keyValue   the license activation key value.
     * @return OK if success, ERR: message if failed.
     */
    String activatePlugin(String targetName, String keyValue) {
        final String KEY_FIELD = "key";

        FileMakerPlugin plugin = null;
        String msg = null;
        String key_type = KEY_FIELD;

        // make sure a key value was supplied
        if (keyValue == null || keyValue.equals("")) {
            msg = "ERR: Missing or invalid activation key";
            return msg;
        }

        String prefix = extractPrefix(targetName);
        plugin = (FileMakerPlugin) pluginsByPrefix.get(prefix.toLowerCase());
        if (plugin == null) {
            msg = "ERR: unknown plugin for target of activation call (" + targetName + ")";
            return msg;
        }

        keyValue = keyValue.trim();
        try {
            // Unlike the base class, JC_TEMP is not read here, so a plugin without that field can
            // still be activated.
            String ccode_field = (String) getFieldValue(plugin, "JC_KF");
            String prod_req = (String) getFieldValue(plugin, "JC_PRODID");
            String prod_val = null;

            if (targetName.trim().toLowerCase().endsWith("-oemactivate")) {
                markOemActivated(prefix, true, keyValue);
                msg = "OK: Plugin OEM-activated for this session only.";
                return msg;
            }

            StringBuffer licenseData = null;
            try {
                String tmpKey = null;
                // A value containing "#BEGIN" is used directly as license data. Any other value is
                // sent to LicenseManager.requestRegistration with the prefix, and the reply
                // becomes the license data.
                if (keyValue.indexOf("#BEGIN") != -1) {
                    tmpKey = keyValue;
                    licenseData = new StringBuffer(keyValue);
                } else {
                    licenseData = LicenseManager.requestRegistration(keyValue, prefix);
                    tmpKey = licenseData.toString();
                }

                prod_val = LicenseManager.parseLicenseKey(tmpKey);

                prod_val = (prod_val != null) ? prod_val : null;
            } catch (PluginException e) {
                e.printStackTrace();
                msg = "ERR: Activation failed -- " + e.getMessage();
                return msg;
            }

            // prod_val is the key parsed from the license. When it is null, broker.isActivated
            // returns false and the generic error is returned.
            if (broker.isActivated(prod_val) == true) {
                String prod_val_char = prod_val.substring(3, 4);
                // Only an exact product-id match saves the full license data to the key file. A
                // match after lower-casing activates for this session only.
                if (prod_val_char.equals(prod_req)) {
                    // If the license file activates the plugin, then store it.
                    LicenseManager.saveLicenseFile(ccode_field, licenseData.toString(), true);
                    recordActivation(prefix, true, prod_val);
                    msg = "OK: Plugin activated";
                    return msg;
                } else if (prod_req.toLowerCase().equals(prod_val_char)) {
                    recordActivation(prefix, true, prod_val);
                    msg = "OK: Plugin OEM-activated for this session only.";
                    return msg;
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        msg = "ERR: Invalid activation key";
        return msg;
    }

    /**
     * No demo key is created on first run. Without a license file the plugin stays inactive,
     * unless a missing JC_* field leads to the general-license fallback.
     */
    boolean autoActivate(String targetName) {
        FileMakerPlugin plugin = null;
        String licenseKey = null;
        boolean valid = false;

        String prefix = extractPrefix(targetName);

        plugin = (FileMakerPlugin) pluginsByPrefix.get(prefix.toLowerCase());
        // if we couldn't find it, return false.
        if (plugin == null) return false;

        if (System.getProperty("os.name").equals("Linux")) {
            System.out.println("Activating for Unix...");
            recordActivation(prefix, true, "Dummy");
            return true;
        }

        // if we've already activated it, then it is ok, return true.
        if (isActivated(prefix)) return true;

        try {
            // the license key field and product id are stored in the plugin.
            String keyfield = (String) getFieldValue(plugin, "JC_KF");
            String prod_req = (String) getFieldValue(plugin, "JC_PRODID");
            // check out the value of TEMP
            int temp = ((Integer) getFieldValue(plugin, "JC_TEMP")).intValue();
            if (temp > 20) temp = 20;

            try {
                // With no license file, licenseKey stays null and nothing is recorded, so the
                // method returns false.
                if (LicenseManager.licenseFileExists(keyfield))
                    licenseKey = LicenseManager.readLicenseFile(keyfield);

                if (licenseKey != null) {
                    // substring(3, 4) throws for a license shorter than 4 characters. The inner
                    // catch prints the error and leaves the plugin inactive.
                    valid = prod_req.equals(licenseKey.substring(3, 4)) && broker.isActivated(licenseKey);

                    // it might be valid, but it might be OEM activated, so check it again.
                    if (valid && !broker.keyHasExpired(licenseKey)) {
                        if (isOemActivated(prefix)) valid = false;
                    }
                    recordActivation(prefix, valid, licenseKey);
                }
            } catch (Exception e) {
                System.out.println(this + " " + e.toString());
            }
        } catch (Exception e) {
            // fall back to the general license usage counter
            if (usageCounter != null) {
                usageCounter.increment();
                recordActivation(prefix, usageCounter.isWithinLimit(), "GENERAL LICENSE");
            }
        }

        return isActivated(prefix);
    }

    /**
     * Returns the validation error message.
     */
    String missingKeyMessage() {
        return "ERR: missing or invalid activation key."
                + " Use the Activation database to request an activation key.";
    }
}
