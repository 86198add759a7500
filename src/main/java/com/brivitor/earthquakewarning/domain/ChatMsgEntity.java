/*
 * Mutable holder for one chat message: the account and name of the sender, the text, a display
 * date and a millisecond time, and whether the message came from the other party. A new message
 * starts as sent successfully and as newly added content. The class has no logic beyond plain
 * getters and setters.
 */
package com.brivitor.earthquakewarning.domain;

/**
 * 聊天信息
 */
public class ChatMsgEntity {

    /**
     * 发送成功
     */
    public static final int SEND_SUCCESS = 0;
    /**
     * 发送失败
     */
    public static final int SEND_FAILED = 1;
    /**
     * 发送中
     */
    public static final int SEND_ING = 2;
    /**
     * 内容添加
     */
    public static final int CONTENT_ADD = 0;
    /**
     * 内容已存在
     */
    public static final int CONTENT_EXIST = 1;
    /**
     * 账号
     */
    private String account;

    /**
     * Leaves every field at its declared default: the message counts as the other party's, its
     * send status is SEND_SUCCESS and its content type is CONTENT_ADD.
     */
    public ChatMsgEntity() {
    }

    /**
     * 名字
     */
    private String name;
    /**
     * 发送时间
     */
    private String date;
    /**
     * 消息内容
     */
    private String text;
    /**
     * true：对方消息  false：自己的消息
     */
    private boolean isComMsg = true;
    /**
     * 发送的毫秒时间
     */
    private long dateTimestamp;
    /**
     * 发送状态，0：发送成功，1：发送失败， 2：发送中
     */
    private Integer sendStatus = SEND_SUCCESS;

    /**
     * 消息类型，0：为添加，1：消息内容存在过
     */
    private int contentType = CONTENT_ADD;

    /**
     * Does not touch sendStatus or contentType, so they keep their defaults until the setters
     * change them.
     */
    public ChatMsgEntity(String account, String name, String text, boolean isComMsg, String date,
                         long dateTimestamp) {
        super();
        this.account = account;
        this.name = name;
        this.date = date;
        this.text = text;
        this.isComMsg = isComMsg;
        this.dateTimestamp = dateTimestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns isComMsg under a different name: true means the other party's message and false
     * means your own.
     */
    public boolean getMsgType() {
        return isComMsg;
    }

    public void setMsgType(boolean isComMsg) {
        this.isComMsg = isComMsg;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public long getDateTimestamp() {
        return dateTimestamp;
    }

    public void setDateTimestamp(long dateTimestamp) {
        this.dateTimestamp = dateTimestamp;
    }

    /**
     * The status is a boxed Integer, so a null given to the setter is stored as is, and a caller
     * that unboxes the getter's result would then throw.
     */
    public Integer getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(Integer sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Uses the CONTENT_* values, which share their numbers with the SEND_* values even though they
     * are a separate set.
     */
    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
