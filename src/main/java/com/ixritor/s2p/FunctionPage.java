/*
 * A fragment that shows the current user's functions as a grid of up to twelve buttons and opens
 * the one tapped. reloadFunctions maps Function.activeFunctions() onto btnIds by index and stores
 * that index as each button's tag. onClick rebuilds the same list and uses the tag to pick the
 * Function, so both depend on the role not changing between the two calls, and onLoginFinished
 * reloads the grid after login. onMsgArrived redraws the message-center button's icon with an
 * unread-count badge.
 */
package com.ixritor.s2p;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;
import com.ixritor.s2p.model.MessageModel;
import com.ixritor.s2p.model.Msg;
import com.ixritor.s2p.support.NotificationHelper;

import java.util.ArrayList;

public class FunctionPage extends BaseFragment implements View.OnClickListener {
    /**
     * Buttons in layout order. Entry i of the active list goes on btnIds[i], so no role list may
     * have more than twelve entries.
     */
    int[] btnIds = {
            R.id.mainBtn1, R.id.mainBtn2, R.id.mainBtn3,
            R.id.mainBtn4, R.id.mainBtn5, R.id.mainBtn6,
            R.id.mainBtn7, R.id.mainBtn8, R.id.mainBtn9,
            R.id.mainBtn10, R.id.mainBtn11, R.id.mainBtn12
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.functionpage, null);
        // Called right after inflating, because reloadFunctions does nothing while mView is null.
        reloadFunctions();
        textViewName = (TextView) mView.findViewById(R.id.textView1);

        textViewName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The URL lookup and launch run on a new thread. A tap does nothing unless the
                // label's current text, set by onLoginFinished, contains the checked substring.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (textViewName.getText().toString().contains("积分")) {
                            String strUrl = DataProvider.getInstance().getMoreFunctionUrl2("jfmx");
                            Intent intent = new Intent(getActivity(), WebActivity.class);
                            intent.putExtra("TITLE", "积分明细");
                            intent.putExtra("URL", strUrl);

                            getActivity().startActivity(intent);
                        }
                    }
                }).start();
            }
        });

        return mView;
    }

    /**
     * Can be called again after a role change: it rewrites every used button and hides the rest,
     * so no tile from the previous role stays visible.
     */
    void reloadFunctions() {
        if (mView != null) {
            ArrayList<Function> functions = Function.activeFunctions();

            //功能分配至不同的按钮:
            int i;
            for (i = 0; i < functions.size(); i++) {
                Function function = functions.get(i);
                Button button = (Button) mView.findViewById(btnIds[i]);

                button.setVisibility(View.VISIBLE);
                Drawable drawable = getResources().getDrawable(function.imageId);
                // Icons are 80 dip square, for example 160 px at density 2.0. onMsgArrived reads
                // these bounds back to size the replacement icon.
                drawable.setBounds(0, 0, dip2px(80), dip2px(80));
                button.setCompoundDrawables(null, drawable, null, null);
                button.setText(function.name);
                // The tag is the list index, not the function id. onClick resolves it against a
                // freshly built activeFunctions() list.
                button.setTag(i);
                button.setOnClickListener(this);
            }

            //隐藏其余按钮：
            for (i = functions.size(); i < btnIds.length; i++) {
                Button button = (Button) mView.findViewById(btnIds[i]);

                button.setVisibility(View.GONE);
            }
        }
    }

    TextView textViewName = null;
    View mView = null;

    /**
     * Returns the button holding the message-center tile, found by its list index. Every list
     * activeFunctions can return contains messageCenter, so the mainBtn1 fallback is reached only
     * if that stops being true.
     */
    int findMessageCenterBtnId() {
        ArrayList<Function> functions = Function.activeFunctions();

        int i;
        for (i = 0; i < functions.size(); i++) {
            Function function = functions.get(i);

            if (function.id == Function.Function_MessageCenter) {
                return btnIds[i];
            }
        }

        //默认值:
        return R.id.mainBtn1;
    }

    /**
     * Resolves the icon the same way, so the badge is drawn over the same plain icon that
     * reloadFunctions set.
     */
    int findMessageCenterIconId() {
        ArrayList<Function> functions = Function.activeFunctions();

        int i;
        for (i = 0; i < functions.size(); i++) {
            Function function = functions.get(i);

            if (function.id == Function.Function_MessageCenter) {
                return function.imageId;
            }
        }

        //默认值:
        return R.drawable.main_icon1;
    }

    public void onMsgArrived() {
        // MainFrame sends this to every page, possibly before onCreateView has built the buttons.
        if (mView == null)
            return;
        NotificationHelper notHelper = new NotificationHelper();

        Drawable drawable = getResources().getDrawable(findMessageCenterIconId());
        int nCount = MessageModel.getInstance().getMsgUnreadCount(Msg.TYPE_ALL);
        Button messageCenterBtn = (Button) getActivity().findViewById(findMessageCenterBtnId());
        Drawable[] draws = messageCenterBtn.getCompoundDrawables();
        // draws[1] is the top drawable. Reusing its bounds keeps the replacement the same size as
        // the icon set in reloadFunctions, whether the button currently shows a plain or a badged
        // icon.
        Rect rc = draws[1].getBounds();
        // Zero unread puts the plain icon back, which removes any badge left from an earlier call.
        if (nCount == 0) {
            drawable.setBounds(rc);

            messageCenterBtn.setCompoundDrawables(null, drawable, null, null);
        } else {
            // The badge goes on the plain icon, not on an earlier badge.
            drawable.setBounds(rc);
            Drawable notifiedDrawable = notHelper.notificationDrawable(drawable, nCount);
            notifiedDrawable.setBounds(rc);

            messageCenterBtn.setCompoundDrawables(null, notifiedDrawable, null, null);
        }
    }

    /**
     * Refreshes the name label and rebuilds the grid, since activeFunctions may now choose a
     * different role list.
     */
    public void onLoginFinished() {
        if (textViewName != null) {
            textViewName.setText(DataProvider.getInstance().getActiveUserDescTwoLines());
        }

        //根据角色初始化App:
        reloadFunctions();
    }

    @Override
    public void onClick(View view) {
        Button btn = (Button) view;
        // The position comes from the tag set in reloadFunctions. Each tap gets a new Function
        // object, so the context stored by its startActivity belongs to that object only.
        int position = (Integer) btn.getTag();
        ArrayList<Function> functions = Function.activeFunctions();
        Function function = functions.get(position);

        function.startActivity(getActivity());
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, 80 dip gives 120 + 0.5 = 120.5, which truncates
     * to 120.
     */
    public int dip2px(float dipValue){
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
