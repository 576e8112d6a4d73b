function initBuildVariants(tc) {
    BVF.add({
        name: 'Optimize',
        alternatives: [
            { name: 'Debug', script: 'debug.js', args: { flags: '-g' }, defaultValue: true },
            { name: 'Release' }
        ]
    });
}
