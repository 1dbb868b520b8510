// Stand-in for the host agent: the service interface that the agent calls on its extensions.
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IDynamicService {

	void IAgentService_startService(IAgent agent, Map parameterMap) throws Exception;

	int IAgentService_getServiceVersion();

	void IAgentService_stopService(IAgent agent) throws Exception;
}
