/*
 * Stand-in for Google Maps' SupportMapFragment, a map renderer and service that can't be had
 * here. It shows a plain placeholder view and hands out a GoogleMap stand-in that keeps what it
 * is given.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(getActivity());
        placeholder.setBackgroundColor(Color.rgb(0xB5, 0xD3, 0x9C));
        return placeholder;
    }

    public GoogleMap getMap() {
        return map;
    }
}
