document.querySelectorAll("[data-toggle]").forEach(function (button) {
    button.addEventListener("click", function () {
        var target = document.getElementById(button.getAttribute("data-toggle"));
        target.hidden = !target.hidden;
    });
});
