package app.scanner.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.ixririx.qfmaster.R;

import vms.data.AdminSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows the lift level and the access time. RedirectCountdownTimer then leaves this screen after
 * 4000 ms.
 */
public class LiftResultFragment extends Fragment {

    public String levelNo, fragmentFrom;
    public AdminSettings dateConfig;

    public TextView levelNoText,accessTimeText,closeCountdownText;
    public RedirectCountdownTimer timer;

    /**
     * Called by RedirectCountdownTimer.onFinish before it adds the next screen. It acts only when
     * fm.getBackStackEntryCount() is positive.
     */
    public static void popBackStack(LiftResultFragment fragment) {
        FragmentManager fm = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getName(), 1);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        levelNoText = view.findViewById(R.id.tv_level_no);
        accessTimeText = view.findViewById(R.id.tv_access_time);
        closeCountdownText = view.findViewById(R.id.tv_pageclose_countdown);

        levelNoText.setText(levelNo);

        Calendar cal = Calendar.getInstance();
        // Pattern and locale come from AdminSettings. dateConfig stays null if getContext() was null in
        // onCreate, and this line then throws. The time shown is taken when the view is created.
        SimpleDateFormat sdftime = new SimpleDateFormat(dateConfig.timeFormat, new Locale(dateConfig.language));
        accessTimeText.setText(sdftime.format(cal.getTime()));

        // 4000 ms total with a tick every 1000 ms drives the countdown text.
        timer = new RedirectCountdownTimer(this, 4000, 1000);
        timer.start();
    }

    /**
     * Stops the countdown when the screen goes away first (e.g. the X button), so it never
     * navigates from a fragment that has no activity.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_vms_lift_result, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "levelNo" and "FragmentFrom" (capital F) are optional. Missing keys leave the fields
        // null, and a null fragmentFrom leads back home.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            this.levelNo = bundle.getString("levelNo");
            this.fragmentFrom = bundle.getString("FragmentFrom");
        }
        if (getContext() != null) {
            this.dateConfig = AdminSettings.load(getContext());
        }
    }
}
