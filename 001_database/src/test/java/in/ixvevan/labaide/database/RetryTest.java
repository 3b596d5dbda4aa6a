/*
 * Checks the retry policy that DatabaseAide wraps around strategy calls. It uses an in-memory
 * store whose create throws a chosen ErrorType a set number of times, then succeeds. Each case
 * builds an aide straight from a DatabaseConfig and counts how often create reached the strategy.
 * CONNECTION_FAILED and OPERATION_FAILED are retried up to maxRetries times, so a call makes at
 * most maxRetries + 1 attempts. VALIDATION_ERROR, or a retry count of 0, stops at the first
 * attempt, and exponential backoff makes each wait longer than the one before.
 */
package in.ixvevan.labaide.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.config.DatabaseConfig.BackoffStrategy;
import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.exception.DatabaseException.ErrorType;
import in.ixvevan.labaide.database.strategy.InMemoryStrategy;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/** The retry policy that DatabaseAide applies to its strategy calls. */
class RetryTest {

    /** An in-memory store whose creates fail a set number of times first. */
    private static final class FlakyStrategy extends InMemoryStrategy<Hero, UUID> {
        /**
         * The ErrorType that every failing call throws.
         */
        private final ErrorType type;
        /**
         * Failures still to come. It is decremented on every call, even after reaching zero, so it
         * goes negative while the check stays false.
         */
        private int failures;
        /**
         * Counts every create that reached the strategy, failed or not; the tests read it after
         * the aide is closed.
         */
        private int calls;

        FlakyStrategy(int failures, ErrorType type) throws NoSuchFieldException {
            super(Hero.class.getDeclaredField("id"), UUID.class);
            this.failures = failures;
            this.type = type;
        }

        @Override
        public void create(Hero entity) throws DatabaseException {
            calls++;
            // The post-decrement compares the old value. With failures at 2, the first two calls
            // throw and the third stores the hero.
            if (failures-- > 0) {
                throw new DatabaseException("flaky", type);
            }
            super.create(entity);
        }
    }

    /** Creates one hero through an aide with this policy; returns how often the strategy was called. */
    private static int createCalls(FlakyStrategy strategy, int maxRetries, BackoffStrategy backoff, long delayMillis) throws Exception {
        // If create still fails, the exception leaves this method after the aide closes and no
        // count is returned, so failing tests read strategy.calls themselves.
        DatabaseConfig config = new DatabaseConfig();
        config.getRetryConfig().setMaxRetries(maxRetries).setBackoffStrategy(backoff).setRetryDelay(Duration.ofMillis(delayMillis));
        try (DatabaseAide<Hero, UUID> aide = new DatabaseAide<>(Hero.class, UUID.class, config, strategy, Executors.newSingleThreadExecutor())) {
            aide.create(new Hero("Ada", 1));
            // Exactly one hero is stored, so the failed attempts left nothing behind.
            assertEquals(1, aide.readAll().size());
        }
        return strategy.calls;
    }

    @Test
    void succeedsAfterTransientFailures() throws Exception {
        // Two CONNECTION_FAILED errors with three retries go fail, fail, succeed, which is 3
        // calls. One OPERATION_FAILED with a single retry takes 2 calls, and the zero FIXED delay
        // keeps the test fast.
        assertEquals(3, createCalls(new FlakyStrategy(2, ErrorType.CONNECTION_FAILED), 3, BackoffStrategy.NONE, 0));
        assertEquals(2, createCalls(new FlakyStrategy(1, ErrorType.OPERATION_FAILED), 1, BackoffStrategy.FIXED, 0));
    }

    @Test
    void givesUpWithTheLastFailure() throws Exception {
        FlakyStrategy strategy = new FlakyStrategy(5, ErrorType.OPERATION_FAILED);
        // There are five failures but only two retries. Calls 1 to 3 all throw, so the aide gives
        // up and rethrows the last failure.
        DatabaseException failure = assertThrows(DatabaseException.class, () -> createCalls(strategy, 2, BackoffStrategy.NONE, 0));
        assertEquals(ErrorType.OPERATION_FAILED, failure.getType());
        // One first attempt plus two retries is 3 calls.
        assertEquals(3, strategy.calls);
    }

    @Test
    void noRetriesForOtherTypesOrWithoutRetries() throws Exception {
        FlakyStrategy invalid = new FlakyStrategy(1, ErrorType.VALIDATION_ERROR);
        // VALIDATION_ERROR is not retried even though three retries are allowed.
        assertThrows(DatabaseException.class, () -> createCalls(invalid, 3, BackoffStrategy.NONE, 0));
        assertEquals(1, invalid.calls);
        FlakyStrategy noRetries = new FlakyStrategy(1, ErrorType.CONNECTION_FAILED);
        // With maxRetries 0, even a CONNECTION_FAILED gets a single call.
        assertThrows(DatabaseException.class, () -> createCalls(noRetries, 0, BackoffStrategy.NONE, 0));
        assertEquals(1, noRetries.calls);
    }

    @Test
    void exponentialBackoffDoublesTheDelay() throws Exception {
        long start = System.nanoTime();
        // Three failures with three retries means a wait before each of the three retries.
        createCalls(new FlakyStrategy(3, ErrorType.CONNECTION_FAILED), 3, BackoffStrategy.EXPONENTIAL, 20);
        // 20 + 40 + 80 ms; a fixed delay would wait 60 ms.
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() >= 140);
    }
}
