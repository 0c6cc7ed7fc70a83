/*
 * Heartbeat servant that GlacierClient registers with the session; jump always returns 0.
 */
package com.ralvazo;

import Ice.Current;

import segi.common.mq.push.client.Client._HeartbeatClientDisp;

public class HeartbeatClientImpl extends _HeartbeatClientDisp {

	@Override
	public int jump(Current __current) {
		return 0;
	}

}
