/*
 * Forwards a click on the attached view to associateLicenses on the MyProductsFragment given at
 * construction, and holds no other state.
 */
package com.gardera.MySafety;

import android.view.View;

class AssociateLicensesClickListener implements View.OnClickListener {
    final MyProductsFragment fragment;

    AssociateLicensesClickListener(MyProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.associateLicenses();
    }
}
