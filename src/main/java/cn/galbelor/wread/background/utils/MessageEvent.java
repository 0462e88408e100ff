/*
 * An event passed over the event bus: a fixed MessageEventType plus an optional payload that
 * receivers must cast according to the type.
 */
package cn.galbelor.wread.background.utils;

/**
 * EventBus 消息: 类型 + 可选数据.
 */
public class MessageEvent {
    public enum MessageEventType {
        kPubAccountItemClickRecommend,
        kGuideSelectOfficialAccount,
        kGuideUnSelectOfficialAccount,
        kReplyComment,
        kShowNoCommentView,
        kDismissNoCommentView,
        kCommentAdd,
        kCommentReduce,
        kActivityPubAccountDetailClickCancelSubscribe,
        kImportPubAccountRecognizeResultUpdate
    }

    private final MessageEventType _eventType;
    private Object _data;

    /**
     * The payload starts as null; call setData before posting if the event carries data.
     */
    public MessageEvent(MessageEventType eventType) {
        _eventType = eventType;
    }

    public MessageEventType getEventType() {
        return _eventType;
    }

    public Object getData() {
        return _data;
    }

    public void setData(Object data) {
        _data = data;
    }
}
