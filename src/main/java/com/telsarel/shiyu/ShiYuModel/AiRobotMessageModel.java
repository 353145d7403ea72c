package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of aiRobotQA: {code, data:{content:{title, msg, texts:[{text}]}}}.
 * messageType (0 = the user's question, 1 = the robot's answer) and askQuestion are set by the app,
 * not read from JSON.
 */
public class AiRobotMessageModel {
    private int code;
    private Data data;
    private int messageType;
    private String askQuestion;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getAskQuestion() {
        return askQuestion;
    }

    public void setAskQuestion(String askQuestion) {
        this.askQuestion = askQuestion;
    }

    /** The answer's payload. */
    public static class Data {
        private Content content;

        public Content getContent() {
            return content;
        }
    }

    /** The answer: a title with recommended questions (texts), or a message (msg). */
    public static class Content {
        private String title;
        private String msg;
        private List<Text> texts;

        public String getTitle() {
            return title;
        }

        public String getMsg() {
            return msg;
        }

        public List<Text> getTexts() {
            return texts;
        }
    }

    /** One recommended question. */
    public static class Text {
        private String text;

        public String getText() {
            return text;
        }
    }
}
