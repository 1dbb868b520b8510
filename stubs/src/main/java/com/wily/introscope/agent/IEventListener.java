// Stand-in for the host agent: a transaction trace post-processor.
package com.wily.introscope.agent;

import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface IEventListener {

	void noticeEvent(TransactionComponentData event);
}
