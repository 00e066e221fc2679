/*
 * Privacy levels a Network can carry, from ONLY_ME through FRIENDS to COMMUNITY.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

public enum PrivacyLevel {
    ONLY_ME,
    FRIENDS,
    COMMUNITY
}
