/*
 * Data holder for one frame of the message stream. Its fields are nullable wrappers, so a frame
 * that omits one leaves it null. isHello and isMessage classify a frame, and toDiscordMessage
 * converts a message frame into the model also used for fetched messages.
 */
package eu.mc.sync.logic.model.rest;

import java.time.LocalDateTime;

/**
 * One frame of the message stream.
 *
 * type "hello" carries the protocol and heartbeat interval;
 * type "message" carries a message, its creation time and a sequence number.
 */
public final class StreamEventTO {

    public static final String TYPE_HELLO = "hello";
    public static final String TYPE_MESSAGE = "message";
    /**
     * A heartbeat has no predicate of its own and answers false to both isHello and isMessage.
     */
    public static final String TYPE_HEARTBEAT = "heartbeat";

    private Long seq;
    private String type;
    private String message;
    private LocalDateTime created;

    private Integer protocol;
    private Integer heartbeatSeconds;

    public StreamEventTO() {
    }

    public StreamEventTO(Long seq, String type, String message, LocalDateTime created,
                         Integer protocol, Integer heartbeatSeconds) {
        this.seq = seq;
        this.type = type;
        this.message = message;
        this.created = created;
        this.protocol = protocol;
        this.heartbeatSeconds = heartbeatSeconds;
    }

    public Long getSeq() {
        return seq;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    public Integer getProtocol() {
        return protocol;
    }

    public Integer getHeartbeatSeconds() {
        return heartbeatSeconds;
    }

    public boolean isMessage() {
        // A "message" frame without text answers false, so it can be skipped like a heartbeat.
        return TYPE_MESSAGE.equals(type) && message != null;
    }

    public boolean isHello() {
        return TYPE_HELLO.equals(type);
    }

    public DiscordMessageTO toDiscordMessage() {
        // seq is not carried over; only the text and the creation time reach DiscordMessageTO.
        return new DiscordMessageTO(message, created);
    }

    @Override
    public String toString() {
        return "StreamEventTO[type=" + type + ", seq=" + seq + "]";
    }
}
