package com.hcl.xtools.transform.tcjs.server;

import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol;

/**
 * An interface for implementing custom handling of task requests<br/>
 * <br/>
 *
 */
public interface IServerRequestHandler {
	/**
	 * The default priority of handling the request
	 */
	public static final int DEFAULT_PRIORITY = 1;
	
	/**
	 * Defines whether this handler can process the given request or not.
	 *
	 * @param request the request to attempt to handle
	 * @return <code>true</code> if the handler is suitable to process the request
	 */
	public boolean canHandle(RTEServerProtocol.Request request);

	/**
	 * Processes the given request
	 *
	 * @param request the request to handle (cannot be <code>null</code>)
	 * @param response response the response block to be sent to the client
	 * @return the received {@code response} if the the request was processed successfully. A not <code>null</code>
	 * 	reponse set to be the {@code response} set error property, if any.
	 */
	public RTEServerProtocol.Response handle(RTEServerProtocol.Request request, RTEServerProtocol.Response response);

	/**
	 * Gives the priority of handling the request that the implementation of {@link #canHandle(RTEServerProtocol.Request)} supports.
	 * The priority of handlers that are able to process the same request is desired in the case when one of the handlers fails to
	 * handle the request. Default priority is 1
	 *
	 * @return the priority that the handler is prepared to process a request
	 */
	default public int getPriority() {
		// Handlers that do not override this all report 1, so several handlers able to take the
		// same request tie on priority. Override it to rank fallbacks for when one handler fails.
		// This interface itself does not say whether a higher or a lower value wins.
		return DEFAULT_PRIORITY;
	}
}
