// Stand-in for Sable's ClipContextExtension: the sub-level filter Sable adds to ray casts.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

public interface ClipContextExtension {
    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);

    Predicate<SubLevel> sable$getSubLevelIgnoring();
}
