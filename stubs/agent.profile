# Agent profile of the stand-in host agent. Relative file names in the extension's configuration
# are resolved against this folder; the JSON file name against the folder the agent starts in.
agent.processName=OrderService
agent.agentName=OrderAgent
attribute.decoration.enable.extension=true
attribute.decoration.forceReportInterval.configuration=720
attribute.decoration.jsonFileName.configuration=config/attribute-decoration.json
