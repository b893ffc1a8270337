#!/bin/bash
# Compiles the Kotlin files listed in build/kotlin-files.txt (the ones that compile) into target/classes,
# before javac; kotlinc reads the Java sources for what they use.  args: <compile classpath> <local repo>
set -e
cd "$(dirname "$0")/.."
files=$(grep -v '^\s*$' build/kotlin-files.txt || true)
[ -z "$files" ] && exit 0
M=$2; V=2.2.10
KC=$M/org/jetbrains/kotlin/kotlin-compiler-embeddable/$V/kotlin-compiler-embeddable-$V.jar:$M/org/jetbrains/kotlin/kotlin-stdlib/$V/kotlin-stdlib-$V.jar:$M/org/jetbrains/kotlin/kotlin-script-runtime/$V/kotlin-script-runtime-$V.jar:$M/org/jetbrains/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$M/org/jetbrains/kotlin/kotlin-daemon-embeddable/$V/kotlin-daemon-embeddable-$V.jar:$M/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar:$M/org/jetbrains/annotations/13.0/annotations-13.0.jar
OUT=${KOTLIN_OUT:-target/classes}
java -cp "$KC" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -nowarn -cp "$1" -d "$OUT" -jvm-target 17 -Xnullability-annotations=@android.annotation:ignore \
  -Xjava-source-roots=src/main/java,stubs/main/java,target/generated-sources/r $files
