/*
 * Shows a five-item vertical menu and reports which item the user picks. Once the menu is laid
 * out, a highlight image is placed at the initially selected slot. The highlight follows the
 * finger while it is pressed or dragged. On release it snaps to the slot under the finger, and
 * that index goes to listener. A touch outside the menu area removes the fragment without
 * reporting anything.
 */
package kr.co.dalritec.catseyemanager.recordingbar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.dalritec.catseyemanager.R;

public class OptionMenuFragment extends Fragment {

    // 메뉴 전환 리스너
    public SelectionListener listener;
    /**
     * The host assigns this right after adding the fragment. On release it receives the slot
     * index, from 0 to itemCount - 1.
     */
    public interface SelectionListener {
        void onItemSelected(int index);
    }

    public OptionMenuFragment() {
    }

    // 선택된 항목의 index를 넘겨 생성한다
    public static OptionMenuFragment newInstance(final int selectedIndex) {
        // The index goes straight into the field that the posted layout callback in onCreateView
        // reads to place the highlight.
        OptionMenuFragment fragment = new OptionMenuFragment();
        fragment.selectedIndex = selectedIndex;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    RelativeLayout menuArea;
    /**
     * Height of rlMenuArea in pixels, read after layout. Each item takes a band of menuHeight /
     * itemCount pixels.
     */
    int menuHeight;
    int selectedIndex;
    ImageView selectedItem;
    int selectedWidth;
    final int itemCount = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_option_menu, container, false);

        // 메뉴 이벤트 처리
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 메뉴 밖을 누르면 선택되지 않고 끝낸다
                getActivity().getSupportFragmentManager().beginTransaction().remove(OptionMenuFragment.this).commit();
                return true;
            }
        });

        // 메뉴 선택한 영역 그림
        selectedItem = (ImageView)rootView.findViewById(R.id.ivSelectedItem);
        // Sizes are 0 until layout, so the width is read in a posted runnable. While dragging, it
        // is used as the highlight's vertical size to centre it on the finger.
        selectedItem.post(new Runnable() {
            @Override
            public void run() {
                selectedWidth = selectedItem.getWidth();
            }
        });

        menuArea = (RelativeLayout)rootView.findViewById(R.id.rlMenuArea);
        menuArea.post(new Runnable() {
            @Override
            public void run() {
                menuHeight = menuArea.getHeight();

                // 선택한 영역을 이동
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)selectedItem.getLayoutParams();
                // Example: with menuHeight 500 each band is 100 pixels, so selectedIndex 3 gives
                // topMargin 300.
                layoutParams.topMargin = (int)(selectedIndex * (menuHeight / (float)itemCount));
                selectedItem.setLayoutParams(layoutParams);
            }
        });
        menuArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 메뉴 영역을 터치하면 선택한다
                final float y = event.getY();
                // With menuHeight 500, y 250 gives index 2, while y 520 gives 5, which is clamped
                // to 4. The int cast truncates toward zero, so y between -100 and 0 already yields
                // 0.
                int capturedIndex = (int)(y / (menuHeight / (float)itemCount));
                if (capturedIndex < 0) {
                    capturedIndex = 0;
                } else if (capturedIndex > itemCount - 1) {
                    capturedIndex = itemCount - 1;
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)selectedItem.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Half the width is subtracted so the finger sits at the highlight's
                        // centre: y 260 with width 80 gives topMargin 220.
                        layoutParams.topMargin = ((int)y) - (selectedWidth >> 1);
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release the highlight snaps to the top of the chosen band, e.g. index
                        // 2 with 100-pixel bands gives 200. The index is then reported.
                        layoutParams.topMargin = (int)(capturedIndex * (menuHeight / (float)itemCount));
                        listener.onItemSelected(capturedIndex);
                        break;
                }
                selectedItem.setLayoutParams(layoutParams);
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host once the menu is detached.
        listener = null;
    }


}
