/*
 * Plain holder for a total count plus insertion-ordered sets: user ids sent to ever and newly,
 * enabled and disabled MACs, and cache file names. Every set starts empty, while total starts
 * null.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

import java.util.LinkedHashSet;
import java.util.Set;

import net.miridor.miridorCheckin.data.bean.local.user.UserId;

public class PublicNetworks {

    public Integer total;

    public Set<UserId> sent_to_all_time = new LinkedHashSet<UserId>();
    public Set<UserId> sent_to_new = new LinkedHashSet<UserId>();
    public Set<String> enabled_macs = new LinkedHashSet<String>();
    public Set<String> disabled_macs = new LinkedHashSet<String>();
    public Set<String> cache_files = new LinkedHashSet<String>();
}
