package net.miridor.miridorCheckin.io.http;

/**
 * Request verbs passed to HttpHelper calls; only GET and POST exist.
 */
public enum HttpMethod {
	GET, POST
}
