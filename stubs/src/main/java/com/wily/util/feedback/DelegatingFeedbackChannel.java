// Stand-in for the host agent: a log that files each message under one module.
package com.wily.util.feedback;

public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {

	private final IModuleFeedbackChannel channel;

	private final Module module;

	public DelegatingFeedbackChannel(IModuleFeedbackChannel channel, Module module) {
		this.channel = channel;
		this.module = module;
	}

	public void write(String level, Module messageModule, Object message, Throwable cause) {
		channel.write(level, messageModule == null ? module : messageModule, message, cause);
	}

	public boolean isInfoEnabled(Module messageModule) {
		return channel.isInfoEnabled(messageModule);
	}

	public boolean isDebugEnabled(Module messageModule) {
		return channel.isDebugEnabled(messageModule);
	}
}
