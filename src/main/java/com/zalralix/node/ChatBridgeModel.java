/*
 * Adapts a ChatBridge to AgentRunner.Model: reply sends the prompt and returns every streamed
 * piece joined once send finishes, and the constructor installs a non-null tool manual.
 */
package com.zalralix.node;

public class ChatBridgeModel implements AgentRunner.Model {

    private final ChatBridge bridge;

    public ChatBridgeModel(ChatBridge bridge, String manual) {
        this.bridge = bridge;
        if (manual != null) {
            bridge.setToolManual(manual);
        }
    }

    @Override
    public String reply(String prompt) throws Exception {
        final StringBuilder text = new StringBuilder();
        bridge.send(prompt, new ChatBridge.TokenListener() {
            @Override
            public boolean onToken(String piece) {
                text.append(piece);
                return true;
            }
        });
        return text.toString();
    }

    public void close() {
        bridge.close();
    }
}
