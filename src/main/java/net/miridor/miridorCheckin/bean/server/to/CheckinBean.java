package net.miridor.miridorCheckin.bean.server.to;

/**
 * One check-in of a CheckinsBean.
 */
public class CheckinBean {

}
