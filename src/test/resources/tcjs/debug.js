function postProcess(tc, args) {
    tc.compileArguments = args.flags;
}
