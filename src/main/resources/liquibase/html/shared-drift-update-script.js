document.addEventListener("DOMContentLoaded", function () {
    document.querySelectorAll("h3").forEach(function (heading) {
        heading.addEventListener("click", function () {
            var next = heading.nextElementSibling;
            if (next) {
                next.hidden = !next.hidden;
            }
        });
    });
});
