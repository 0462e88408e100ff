/*
 * Data kept by the stub backend (see StubServer): plain in-memory records.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Model {
    static class Member {
        long id;
        String phone = "", pw = "", name = "", open;
        int gender;
        long avatar;
        boolean guest;
        final LinkedHashSet<Long> subs = new LinkedHashSet<>();
        int subT;
        final Map<Long, Integer> favors = new LinkedHashMap<>();   // aid -> ft
        final Map<Long, Integer> delFavors = new LinkedHashMap<>(); // aid -> time removed
        final List<Group> groups = new ArrayList<>();
        final Set<Long> likedArticles = new HashSet<>();
        int seenCt; // newest article ct the member has fetched
    }

    static class Pub {
        long id, baseSubs;
        String name, account, brief;
        int cid, authid;
    }

    static class Article {
        long id, pid;
        String title, body;
        int pt, ct;
        final Set<Long> likes = new HashSet<>();
        final List<String> imgs = new ArrayList<>();
    }

    static class Comment {
        long id, target, mid; // target: article id, or recommendation id when rec is true
        boolean rec, deleted;
        String text;
        int ct;
        Comment src;
        final Set<Long> likes = new HashSet<>();
    }

    static class Group {
        long id;
        String name;
        int focus;
        final LinkedHashSet<Long> pids = new LinkedHashSet<>();
    }

    static class Rec {
        long id, pid, mid, tid; // tid 0: a daily recommendation
        String text;
        int ct, day;
        final LinkedHashSet<Long> ups = new LinkedHashSet<>();
    }

    static class Topic {
        long tid;
        String name, brief, share;
        int ut;
    }

    static class Rank {
        String type, name, brief, share;
        final List<Long> pids = new ArrayList<>();
        final List<Integer> inc = new ArrayList<>();
    }
}
