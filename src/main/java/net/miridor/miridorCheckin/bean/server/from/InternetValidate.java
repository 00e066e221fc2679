/*
 * Declares no members of its own, so its only state is what it inherits from CommonBean.
 */
package net.miridor.miridorCheckin.bean.server.from;

@SuppressWarnings("unused")
public class InternetValidate extends CommonBean {
}
