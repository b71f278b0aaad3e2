/*
 * Pairs a fragment with its title; both are fixed at construction.
 */
package com.ralrovan.obdlogiclite.main;

import android.app.Fragment;

class Fragments {
    final Fragment fragment;
    final String title;

    Fragments(Fragment f, String t) {
        fragment = f;
        title = t;
    }
}
