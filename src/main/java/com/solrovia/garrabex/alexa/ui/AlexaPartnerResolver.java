/*
 * Decides whether a device belongs to a partner brand other than the one this build ships as,
 * returning that brand or null. Both methods compare against BrandConstants.brand, with a DTS
 * build treated as SOLROVIA.
 */
package com.solrovia.garrabex.alexa.ui;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

abstract class AlexaPartnerResolver {
    static Brand resolvePartner(DeviceGroup device) {
        Brand deviceBrand = ApplicationSingleton.getDevicePartner(device);
        Brand brand = com.solrovia.garrabex.BrandConstants.brand;

        // A DTS build is compared as SOLROVIA, so SOLROVIA devices are not reported as another
        // partner.
        if (brand == Brand.DTS) {
            brand = Brand.SOLROVIA;
        }

        // An UNKNOWN partner, or one matching the build brand, yields null, meaning no other app
        // is needed.
        if(deviceBrand != Brand.UNKNOWN && deviceBrand != brand) {
            return deviceBrand;
        } else {
            return null;
        }
    }

    static Brand resolvePairedPartner(DeviceGroup device, int index) {
        // Checks the stereo mode and the index bound itself, so a device that is not a stereo
        // pair, or an index past the name list, returns null.
        if(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES == device.getMode()
                && device.getAllNames().size() > index) {
            Brand deviceBrand = ApplicationSingleton.getPartnerAt(device, index);
            Brand brand = com.solrovia.garrabex.BrandConstants.brand;

            if (brand == Brand.DTS) {
                brand = Brand.SOLROVIA;
            }

            if(deviceBrand != Brand.UNKNOWN && deviceBrand != brand) {
                return deviceBrand;
            }
        }

        return null;
    }
}
