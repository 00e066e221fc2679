/*
 * How access to a network is granted: by password or by passport.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

public enum PassType {
    PASSWORD,
    PASSPORT
}
