package de.priritor.atlascompat.api;

import org.springframework.stereotype.Component;

/**
 * Tells which host product the plug-in runs in, by the host API classes it can load.
 */
@Component
public class AtlasCompatApiFactory {

    private static final String BITBUCKET_API_CLASS = "com.atlassian.bitbucket.user.UserService";

    private final boolean bitbucketPlatform = isLoadable(BITBUCKET_API_CLASS);

    public boolean isBitbucketPlatform() {
        return bitbucketPlatform;
    }

    private static boolean isLoadable(String className) {
        try {
            Class.forName(className, false, AtlasCompatApiFactory.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
