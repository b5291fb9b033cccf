/*
 * Describes one tile of the home screen (an id, a display name, a description and an icon) and
 * turns a tap on it into navigation. Static factories build one fresh Function per id, the role
 * lists such as parentFunctions combine those factories in display order, and activeFunctions and
 * activeHomeFunctions pick a list by asking DataProvider about the logged-in user's role.
 * startActivity records the caller's Context and then either opens a screen directly or calls
 * gotoMoreFunction. gotoMoreFunction checks connectivity, resolves a URL on a worker thread and
 * opens WebActivity, and it reports failures back through handler as toasts.
 */
package com.ixritor.s2p;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ixritor.s2p.model.ClassModel;
import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.Msg;
import com.ixritor.s2p.support.AlertDlg;

import java.util.ArrayList;

public class Function {
    /**
     * Ids 0 to 14 are what startActivity switches on. Each id is assigned by exactly one factory
     * below, and FunctionPage finds the message-center tile by comparing against
     * Function_MessageCenter.
     */
    public static final int Function_MessageCenter = 0;
    public static final int Function_SendMessage = 1;
    public static final int Function_EducationInfo = 2;
    public static final int Function_AttendanceInfo = 3;
    public static final int Function_Scores = 4;
    public static final int Function_Payment = 5;
    public static final int Function_PersonalInfo = 6;
    public static final int Function_LeaveManagement = 7;
    public static final int Function_FilesUpload = 8;
    public static final int Function_ContactService = 9;
    public static final int Function_SendMessageHistory = 10;
    public static final int Function_ClassActivity = 11;
    public static final int Function_ClassNews = 12;
    public static final int Function_Card = 13;
    public static final int Function_ContactInfo = 14;

    /**
     * Selects the branch taken in startActivity and gotoMoreFunction.
     */
    public int id;
    /**
     * Shown as the button label. It is also passed as the TITLE extra to MessageActivity,
     * MessageSendedActivity and WebActivity, so renaming a tile in a home list also changes the
     * title of the screen it opens.
     */
    public String name;
    public String desc;
    /**
     * Drawable resource id for the tile icon. FunctionPage loads it and sizes it to 80 dip square.
     */
    public int imageId;

    /**
     * Set by startActivity and read later by handler and by gotoMoreFunction's worker thread, so
     * it holds the Context of the latest startActivity call on this instance. It is null until
     * that call.
     */
    private Context mContext;

    /**
     * Dispatches on id. Nine ids open an activity directly, and the six web-backed ids (education,
     * attendance, scores, leave, card, class activity) go through gotoMoreFunction, which returns
     * at once and finishes asynchronously. An id outside 0 to 14 matches no case, so nothing
     * opens.
     */
    public void startActivity(final Context context) {
        mContext = context;
        switch (id) {
            case Function_MessageCenter: {
                Intent intent = new Intent(context, MessageActivity.class);
                // TYPE_ALL is the same key FunctionPage uses for the unread count, so the badge and
                // this list count the same messages.
                intent.putExtra("TYPE", Msg.TYPE_ALL);
                intent.putExtra("TITLE", name);
                context.startActivity(intent);
                break;
            }
            case Function_SendMessage: {
                // These two calls on the shared ClassModel and MessageModel singletons run before
                // the send screen is launched, so whatever state they change is already in place
                // when it opens.
                ClassModel.getInstance().disSelStudentList();
                MessageModel.getInstance().disSelSendTeacherList();
                Intent intent = new Intent(context, SendingMessageActivity.class);
                context.startActivity(intent);
                break;
            }
            case Function_EducationInfo: {
                gotoMoreFunction(Function_EducationInfo);
                break;
            }
            case Function_AttendanceInfo: {
                gotoMoreFunction(Function_AttendanceInfo);
                break;
            }
            case Function_Scores: {
                gotoMoreFunction(Function_Scores);
                break;
            }
            case Function_PersonalInfo: {
                Intent intent = new Intent(context, SettingActivity.class);
                context.startActivity(intent);
                break;
            }
            case Function_LeaveManagement: {
                gotoMoreFunction(Function_LeaveManagement);
                break;
            }
            case Function_FilesUpload: {
                Intent intent = new Intent(context, UploadActivity.class);
                context.startActivity(intent);
                break;
            }
            case Function_ContactService: {
                Intent intent = new Intent(context, ContactActivity.class);
                context.startActivity(intent);
                break;
            }
            case Function_SendMessageHistory: {
                Intent intent = new Intent(context, MessageSendedActivity.class);
                intent.putExtra("TITLE", name);
                context.startActivity(intent);
                break;
            }
            case Function_Payment: {
                Intent intent = new Intent(context, PaymentActivity.class);
                context.startActivity(intent);
                break;
            }
            case Function_Card: {
                gotoMoreFunction(Function_Card);
                break;
            }
            case Function_ClassActivity: {
                gotoMoreFunction(Function_ClassActivity);
                break;
            }
            case Function_ClassNews: {
                Intent intent = new Intent(context, ClassNewsActivity.class);
                context.startActivity(intent);
                break;
            }
            case Function_ContactInfo: {
                Intent intent = new Intent(context, StudentAddressbookActivity.class);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this Function. gotoMoreFunction sends what 0 when DataProvider.isConn fails and
     * what 1 when the worker thread gets no URL, and the toast then comes from handler rather than
     * from the worker thread. Any other what value is ignored.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0: {
                    AlertDlg.makeText(mContext, "网络不可用", Toast.LENGTH_SHORT).show();

                    break;
                }
                case 1: {
                    AlertDlg.makeText(mContext, "暂无相关信息", Toast.LENGTH_SHORT).show();

                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Runs the web-backed functions. It returns early with message 0 when offline. Otherwise a new
     * thread resolves the URL and either opens WebActivity with this tile's name as TITLE and the
     * URL as URL, or posts message 1. mContext must already be set, so this is only reached
     * through startActivity.
     */
    private void gotoMoreFunction(final int nType) {
        //如果网络不可用，则提示错误信息:
        if (!DataProvider.isConn(mContext)) {
            handler.sendEmptyMessage(0);

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so an nType with no case below falls through to the no-information
                // toast.
                String strUrl = "";

                // Each case passes a fixed key to getMoreFunctionUrl2; the six keys match the six
                // ids that startActivity routes here.
                switch (nType) {
                    case Function_Card: {
                        strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jcxjl");
                        break;
                    }
                    case Function_Scores: {
                        strUrl = DataProvider.getInstance().getMoreFunctionUrl2("cjcx");
                        break;
                    }
                    case Function_EducationInfo: {
                        strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jyzx");
                        break;
                    }
                    case Function_ClassActivity: {
                        strUrl = DataProvider.getInstance().getMoreFunctionUrl2("bjhd");
                        break;
                    }
                    case Function_AttendanceInfo: {
                        strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jcxjl");
                        break;
                    }
                    case Function_LeaveManagement: {
                        strUrl = DataProvider.getInstance().getMoreFunctionUrl2("qjgl");
                        break;
                    }
                    default:
                        break;
                }

                // An empty string, from the default branch or returned by DataProvider, shows the
                // no-information toast instead of opening WebActivity with no address.
                if (strUrl.length() == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    // The intent is built from mContext, the context captured by the startActivity
                    // call that started this thread.
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("TITLE", name);
                    intent.putExtra("URL", strUrl);

                    mContext.startActivity(intent);
                }
            }
        }).start();
    }

    /**
     * Picks the full function list for the current user. The role checks run in order, so a user
     * who is both head teacher and course teacher gets classHeaderFunctions, and a user matching
     * none of the four roles gets the parent list. Each call builds new Function objects, and
     * FunctionPage depends on repeated calls returning the same order.
     */
    public static ArrayList<Function> activeFunctions() {
        if (DataProvider.getInstance().isHeaderTeacher()) {
            return classHeaderFunctions();
        } else if (DataProvider.getInstance().isCourseTeacher()) {
            return teacherFunctions();
        } else if (DataProvider.getInstance().isSchoolLeader() ||
                DataProvider.getInstance().isGradeHeader()) {
            return schoolLeaderFunctions();
        } else {
            return parentFunctions();
        }
    }

    /**
     * Uses the same role order as activeFunctions but returns the shorter home lists, whose
     * entries may carry replaced names and descriptions.
     */
    public static ArrayList<Function> activeHomeFunctions() {
        if (DataProvider.getInstance().isHeaderTeacher()) {
            return classHeaderHomeFunctions();
        } else if (DataProvider.getInstance().isCourseTeacher()) {
            return teacherHomeFunctions();
        } else if (DataProvider.getInstance().isSchoolLeader() ||
                DataProvider.getInstance().isGradeHeader()) {
            return schoolLeaderHomeFunctions();
        } else {
            return parentHomeFunctions();
        }
    }

    /**
     * Nine entries. The list order is the button order on FunctionPage, because reloadFunctions
     * places entry i on the i-th button.
     */
    public static ArrayList<Function> parentFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        functions.add(messageCenter());
        functions.add(sendMessage());
        functions.add(classActivity());
        functions.add(card());
        functions.add(scores());
        functions.add(payment());
        functions.add(educationInfo());
        functions.add(personalInfo());
        functions.add(contactService());

        return functions;
    }

    /**
     * Each factory returns a new object, so overwriting name and desc here changes only this
     * list's tiles, not what other lists get from messageCenter() or sendMessage().
     */
    public static ArrayList<Function> parentHomeFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        Function function = messageCenter();
        function.name = "老师留言";
        function.desc = "查看学校、老师发送的通知、作业、成绩";
        functions.add(function);

        functions.add(scores());
        functions.add(card());
        functions.add(educationInfo());
        functions.add(classActivity());

        function = sendMessage();
        function.name = "家校沟通";
        function.desc = "与老师交流孩子最新近况、反馈家校沟通";
        functions.add(function);

        return functions;
    }

    /**
     * Five entries. Renaming contactService does not change its id, so the tile still opens
     * ContactActivity under the new label.
     */
    public static ArrayList<Function> classHeaderHomeFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        Function function = messageCenter();
        function.name = "查看留言";
        function.desc = "查看学校通知、家长留言，可直接回复";
        functions.add(function);

        function = sendMessage();
        function.name = "发留言";
        function.desc = "给家长、老师发送通知、作业等";
        functions.add(function);

        function = attendanceInfo();
        function.name = "班级考勤";
        function.desc = "查看班级当天的考勤情况";
        functions.add(function);

        functions.add(classNews());

        function = contactService();
        function.name = "教学秘书";
        function.desc = "给秘书安排协助的内容";
        functions.add(function);

        return functions;
    }

    /**
     * Twelve entries, which fills every button in FunctionPage.btnIds. This list is at the limit
     * that reloadFunctions can place. Blank lines only group entries and do not affect order.
     */
    public static ArrayList<Function> classHeaderFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        functions.add(sendMessage());
        functions.add(messageCenter());
        functions.add(sendMessageHistory());

        functions.add(classNews());
        functions.add(attendanceInfo());
        functions.add(leaveManagement());
        functions.add(scores());
        functions.add(filesUpload());
        functions.add(contactInfo());

        functions.add(personalInfo());
        functions.add(educationInfo());
        functions.add(contactService());

        return functions;
    }

    /**
     * Same as classHeaderFunctions without contactInfo, giving eleven entries.
     */
    public static ArrayList<Function> teacherFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        functions.add(sendMessage());
        functions.add(messageCenter());
        functions.add(sendMessageHistory());

        functions.add(classNews());
        functions.add(attendanceInfo());
        functions.add(leaveManagement());
        functions.add(scores());
        functions.add(filesUpload());

        functions.add(personalInfo());
        functions.add(educationInfo());
        functions.add(contactService());

        return functions;
    }

    /**
     * Like classHeaderHomeFunctions without the attendance tile, giving four entries.
     */
    public static ArrayList<Function> teacherHomeFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        Function function = messageCenter();
        function.name = "查看留言";
        function.desc = "查看学校通知、家长留言，可直接回复";
        functions.add(function);

        function = sendMessage();
        function.name = "发留言";
        function.desc = "给家长、老师发送通知、作业等";
        functions.add(function);

        functions.add(classNews());

        function = contactService();
        function.name = "教学秘书";
        function.desc = "给秘书安排协助的内容";
        functions.add(function);

        return functions;
    }

    /**
     * Three entries. The message-center tile gets its own name and desc, and the other two tiles
     * carry the same replacements as in the teacher home lists.
     */
    public static ArrayList<Function> schoolLeaderHomeFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        Function function = messageCenter();
        function.name = "学校留言";
        function.desc = "查看学校、老师发送的通知，可回复";
        functions.add(function);

        function = sendMessage();
        function.name = "发留言";
        function.desc = "给家长、老师发送通知、作业等";
        functions.add(function);

        function = contactService();
        function.name = "教学秘书";
        function.desc = "给秘书安排协助的内容";
        functions.add(function);

        return functions;
    }

    /**
     * Eight entries. activeFunctions returns this list for both school leaders and grade heads.
     */
    public static ArrayList<Function> schoolLeaderFunctions() {
        ArrayList<Function> functions = new ArrayList<Function>();

        functions.add(sendMessage());
        functions.add(messageCenter());
        functions.add(sendMessageHistory());
        functions.add(attendanceInfo());
        functions.add(filesUpload());

        functions.add(educationInfo());
        functions.add(personalInfo());
        functions.add(contactService());

        return functions;
    }

    /**
     * Every factory returns a new instance with mContext still null, so callers may rename it
     * freely, and startActivity must run before anything that reads the context.
     */
    static Function messageCenter() {
        Function function = new Function();

        function.id = Function_MessageCenter;
        function.name = "消息中心";
        function.desc = "查看消息通知和他人留言";
        function.imageId = R.drawable.function_message_center;

        return function;
    }

    static Function sendMessage() {
        Function function = new Function();

        function.id = Function_SendMessage;
        function.name = "我要留言";
        function.desc = "给他人发送留言，进行实时沟通";
        function.imageId = R.drawable.function_send_message;

        return function;
    }

    static Function educationInfo() {
        Function function = new Function();

        function.id = Function_EducationInfo;
        function.name = "教育资讯";
        function.desc = "查看最新的家庭教育知识";
        function.imageId = R.drawable.function_education_info;

        return function;
    }

    static Function attendanceInfo() {
        Function function = new Function();

        function.id = Function_AttendanceInfo;
        function.name = "学生考勤";
        function.desc = "查看学生进出校记录";
        function.imageId = R.drawable.function_attendance;

        return function;
    }

    /**
     * Used by the parent and teacher lists. A tap goes through gotoMoreFunction, not a local
     * screen.
     */
    static Function scores() {
        Function function = new Function();

        function.id = Function_Scores;
        function.name = "成绩管理";
        function.desc = "查看学生的考试成绩";
        function.imageId = R.drawable.function_scores;

        return function;
    }

    /**
     * Only parentFunctions includes this tile. It opens PaymentActivity directly rather than a web
     * page.
     */
    static Function payment() {
        Function function = new Function();

        function.id = Function_Payment;
        function.name = "缴费";
        function.desc = "支付相关费用以获得家校通的服务";
        function.imageId = R.drawable.function_payment;

        return function;
    }

    static Function personalInfo() {
        Function function = new Function();

        function.id = Function_PersonalInfo;
        function.name = "个人信息";
        function.desc = "查看账号及个人信息";
        function.imageId = R.drawable.function_personal_info;

        return function;
    }

    /**
     * Included only in the head-teacher and course-teacher full lists.
     */
    static Function leaveManagement() {
        Function function = new Function();

        function.id = Function_LeaveManagement;
        function.name = "请假管理";
        function.desc = "查看学生的请假记录";
        function.imageId = R.drawable.function_leave;

        return function;
    }

    static Function filesUpload() {
        Function function = new Function();

        function.id = Function_FilesUpload;
        function.name = "资料上传";
        function.desc = "上传图片等文件资料";
        function.imageId = R.drawable.function_upload;

        return function;
    }

    /**
     * The home lists replace its name and desc, but the id still routes every copy to
     * ContactActivity.
     */
    static Function contactService() {
        Function function = new Function();

        function.id = Function_ContactService;
        function.name = "联系客服";
        function.desc = "拨打客服热线咨询问题";
        function.imageId = R.drawable.function_service;

        return function;
    }

    static Function sendMessageHistory() {
        Function function = new Function();

        function.id = Function_SendMessageHistory;
        function.name = "历史留言";
        function.desc = "查看给他人发送的历史留言";
        function.imageId = R.drawable.function_more;

        return function;
    }

    /**
     * Has the same display name as classNews(), but its id routes to the web page resolved with
     * key bjhd rather than to ClassNewsActivity. The parent lists use this tile, and the teacher
     * lists use classNews.
     */
    static Function classActivity() {
        Function function = new Function();

        function.id = Function_ClassActivity;
        function.name = "班级资讯";
        function.desc = "查看班级最新的活动、学习资料下载";
        function.imageId = R.drawable.function_class_activity;

        return function;
    }

    static Function classNews() {
        Function function = new Function();

        function.id = Function_ClassNews;
        function.name = "班级资讯";
        function.desc = "发布班级最新的活动、照片、学习资料";
        function.imageId = R.drawable.function_class_news;

        return function;
    }

    /**
     * Routed through gotoMoreFunction. Only parentFunctions and parentHomeFunctions include it.
     */
    static Function card() {
        Function function = new Function();

        function.id = Function_Card;
        function.name = "放心卡";
        function.desc = "查看孩子的进出校信息时间、考勤";
        function.imageId = R.drawable.function_card;

        return function;
    }

    /**
     * Only classHeaderFunctions includes this tile, which is why that list reaches twelve entries.
     */
    static Function contactInfo() {
        Function function = new Function();

        function.id = Function_ContactInfo;
        function.name = "学生通讯录";
        function.desc = "学生通讯录，与家长沟通更方便";
        function.imageId = R.drawable.function_contact_info;

        return function;
    }
}
