package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.setupwizard.basicsteps.UserManagerWait;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A step that waits for the user manager goes on only when the user search index veto is reported finished.
 */
public class UserManagerWaitTest
{
    @Test
    public void waitingStepGoesOnWhenTheUserSearchIndexVetoIsFinished() throws Exception
    {
        List<String> progress = new CopyOnWriteArrayList<>();
        Thread step = new Thread( () -> UserManagerWait.waitForUserManagerVeto( info -> progress.add( info.progressMessage() ), null ) );
        step.start();
        Thread.sleep( 500 );
        UserManagerWait.listener().vetoFinished( new VetoType( "other", 1 ) );
        step.join( 500 );
        assertTrue( step.isAlive(), "still waits after another veto" );
        assertEquals( "Waiting for the user manager to be ready...", progress.get( 0 ) );

        UserManagerWait.listener().vetoFinished( UserSearchIndexVetoPower.TYPE );
        step.join( 5000 );
        assertFalse( step.isAlive() );
        assertEquals( "", progress.get( progress.size() - 1 ) );
    }
}
