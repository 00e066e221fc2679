/*
 * Reply to the installed call, adding whether the server credits this install to an ad. The value
 * is null when the key is absent.
 */
package com.drabeza.freezone.bean;

public class InstalledResultBean extends CommonBean {

    private Boolean installed_by_an_ad;

    public Boolean getInstalled_by_an_ad() {
        return installed_by_an_ad;
    }

    @Override
    public String toString() {
        return "InstalledResultBean{" +
                "installed_by_an_ad=" + installed_by_an_ad +
                '}';
    }
}
