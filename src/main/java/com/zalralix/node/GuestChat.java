package com.zalralix.node;

/** A chat with a model hosted in the pool, reached through the coordinator's relay. */
public class GuestChat {

    private GuestChat() {}

    /** One finished exchange: what the user said and what the model answered. */
    public static class Turn {
        public final String user;
        public final String model;

        public Turn(String user, String model) {
            this.user = user;
            this.model = model;
        }
    }
}
