/*
 * Launching CabStart for the first time must stack three activities. FirstTimeActivity sits on top
 * of a LoginActivity opened at pageState 1, with its name and sign-up sections shown.
 */
package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsOnboardingOverTheSignUpForm() {
        host.launch(CabStart.class);
        FirstTimeActivity onboarding = host.waitFor(FirstTimeActivity.class, 5000);
        LoginActivity login = (LoginActivity) host.stack.get(1).get();
        assertEquals(1, login.pageState);
        assertTrue(shown(login, R.id.nameL));
        assertTrue(shown(login, R.id.signupL));
        assertEquals(3, host.stack.size());
        assertTrue(text(onboarding, R.id.titleT).length() > 0);
    }
}
