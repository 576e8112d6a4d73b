var classes;

function beforeInspect(resource) {
    classes = [];
}

function inspect(eObject) {
    if (eObject.eClass().getName() == 'Class') {
        classes.push(eObject.getName());
    }
}

function afterInspect(resource) {
    print(resource.getURI().lastSegment() + ': ' + classes.sort().join(',') + ' of '
        + loader.getResourceSet().getResources().size());
}
