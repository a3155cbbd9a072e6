/*
 * Backs a list view of test passes from an ArrayList, recycling rows through a ViewHolder stored
 * in each row's tag. Each row shows the current user's name from the Singleton, plus the test's
 * place, result, date and time, id and site. Tapping a row's Tell Us More button stores that row's
 * test in the Singleton and starts TellUsMoreActivity.
 */
package com.elvitec.lookpass.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvitec.lookpass.R;
import com.elvitec.lookpass.TellUsMoreActivity;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.TestPassportInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PassesListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Caches a row's views so a recycled row skips findViewById; testPassportInfo is the test the
     * row currently shows and is replaced on each bind.
     */
    private class ViewHolder {
        private TextView txtName;
        private TextView btnTellUsMore;
        private TextView txtAddress;
        private TextView txtTestDate;
        private TextView txtTestTime;
        private TextView txtTestResult;
        private TextView txtTestId;
        private TextView txtTestingProviderSite;
        public TestPassportInfo testPassportInfo;
    }
    /**
     * Held by reference, not copied, so changes to the caller's list show once the list is
     * refreshed.
     */
    private ArrayList<TestPassportInfo> testPassportInfos;

    public PassesListAdapter(Context context, ArrayList<TestPassportInfo> testPassportInfos) {
        this.context = context;
        this.testPassportInfos = testPassportInfos;
    }

    public int getCount() {
        return testPassportInfos.size();
    }

    public Object getItem(int position) {
        return testPassportInfos.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // Inflated with a null parent, so the row root's layout parameters are not resolved
            // against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_passes, null);

            holder = new ViewHolder();
            holder.txtName = convertView.findViewById(R.id.txtName);
            holder.btnTellUsMore = convertView.findViewById(R.id.btnTellUsMore);
            holder.txtAddress = convertView.findViewById(R.id.txtAddress);
            holder.txtTestDate = convertView.findViewById(R.id.txtTestDate);
            holder.txtTestTime = convertView.findViewById(R.id.txtTestTime);
            holder.txtTestResult = convertView.findViewById(R.id.txtTestResult);
            holder.txtTestId = convertView.findViewById(R.id.txtTestId);
            holder.txtTestingProviderSite = convertView.findViewById(R.id.txtTestingProviderSite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Every field is set again on each bind, because a recycled row still holds the previous
        // item's text and colors.
        holder.testPassportInfo = testPassportInfos.get(position);
        // The name comes from Singleton currentUser, not from the item, so all rows show the same
        // person.
        holder.txtName.setText(Singleton.getInstance().currentUser.firstName + " " + Singleton.getInstance().currentUser.lastName);
        holder.txtAddress.setText(holder.testPassportInfo.place + "-" + holder.testPassportInfo.city + "-" + holder.testPassportInfo.country);
        holder.txtTestTime.setText("");
        holder.txtTestDate.setText("");

        // A null result shows "Pending". Other values match case-insensitively but display in a
        // fixed form, e.g. "negative" shows as "Negative" in green; any other result shows as it
        // came, in red, like every result that is not Negative.
        if (holder.testPassportInfo.result == null) {

            holder.txtTestResult.setText("Pending");
            holder.txtTestResult.setTextColor(context.getResources().getColor(R.color.red_pink));
        } else {
            if (holder.testPassportInfo.result.equalsIgnoreCase("Negative")) {

                holder.txtTestResult.setText("Negative");
                holder.txtTestResult.setTextColor(context.getResources().getColor(R.color.medium_green));
            } else if (holder.testPassportInfo.result.equalsIgnoreCase("Positive")) {

                holder.txtTestResult.setText("Positive");
                holder.txtTestResult.setTextColor(context.getResources().getColor(R.color.red_pink));
            } else if (holder.testPassportInfo.result.equalsIgnoreCase("Invalid")) {

                holder.txtTestResult.setText("Invalid");
                holder.txtTestResult.setTextColor(context.getResources().getColor(R.color.red_pink));
            } else {

                holder.txtTestResult.setText(holder.testPassportInfo.result);
                holder.txtTestResult.setTextColor(context.getResources().getColor(R.color.red_pink));
            }
        }

//        Test Date :	Monday, July 13, 2020
//        Test Time : - 11:00 am

        if (holder.testPassportInfo.qrtimestamp == null) {
            // With no timestamp the date is a single space and the time a dash and a space, not
            // empty.
            holder.txtTestDate.setText(" ");
            holder.txtTestTime.setText("- ");
        } else {
            String strCreatedAt = holder.testPassportInfo.qrtimestamp;
            Date now;
            try {
                long timestamp = Long.parseLong(strCreatedAt);
                now = new Date(timestamp);
            } catch (Exception e) {
                now = new Date();
            }

            String strCurrentDate = "EEEE, MMMM dd, yyyy";
            SimpleDateFormat format = new SimpleDateFormat(strCurrentDate);
            holder.txtTestDate.setText(format.format(now));

            String strCurrentTime = "hh:mm a";
            SimpleDateFormat formatTime = new SimpleDateFormat(strCurrentTime);
            holder.txtTestTime.setText("-" + formatTime.format(now));
        }

        holder.txtTestId.setText(holder.testPassportInfo.testId);
        // A null site clears the text, so a recycled row does not keep another test's site.
        if (holder.testPassportInfo.site != null) {
            holder.txtTestingProviderSite.setText(holder.testPassportInfo.site);
        } else {
            holder.txtTestingProviderSite.setText("");
        }

        // An effectively final copy the listener can capture; it reads testPassportInfo at tap
        // time, so a recycled row's button opens the test bound to it most recently.
        ViewHolder finalHolder = holder;
        holder.btnTellUsMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Singleton.getInstance().testPassportInfo = finalHolder.testPassportInfo;

                Intent i = new Intent(context, TellUsMoreActivity.class);
                context.startActivity(i);
            }
        });

        return convertView;
    }

}
