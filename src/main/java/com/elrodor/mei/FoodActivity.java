/*
 * An information screen that shows the food text through TextActivity's layout.
 */
package com.elrodor.mei;

public class FoodActivity extends TextActivity {

    public FoodActivity() {
        super(R.string.food_text);
    }
}
